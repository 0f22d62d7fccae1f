/*
 * Holds report-engine settings read from the current configuration in static fields, and offers
 * static helpers for handling report requests. The static initializer registers a change listener
 * with the ConfigurationManager and captures the current configuration. reloadConfiguration then
 * copies that configuration into the flags, logging, connection pool, cache, request handlers,
 * scheduler address filter, fonts and certificate factory. The request helpers turn URL text into
 * Properties, resolve the report file or URL, choose the content type, push properties into an
 * Engine and its subreport datasources, and render an HTML error page. Callers read the fields
 * through the getters, and reloadConfiguration is synchronized so reloads do not overlap.
 */
package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.report.cache.Cache;
import com.inet.report.cache.CacheConfig;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.certificate.ConfiguredCertificateInfoFactory;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationChangeEvent;
import com.inet.report.config.ConfigurationChangeListener;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.ConfigurationModificationEvent;
import com.inet.report.config.gui.swing.ConfigurationImportChecker;
import com.inet.report.config.gui.swing.ImportTableModel;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.i18n.Msg;
import com.inet.report.pool.ConnectionPool;
import com.inet.report.pool.FontPool;
import com.inet.report.pool.ThreadPool2;
import com.inet.report.schedule.Scheduler;
import com.inet.report.schedule.server.SchedulerPages;
import com.inet.report.statistic.UsageStatistics;
import com.inet.report.util.CacheListener;
import com.inet.report.util.CoreFileDumper;
import com.inet.report.util.DbPropertyKeys;
import com.inet.report.util.UpdateableClassLoader;
import com.inet.report.util.AttributeIds;
import com.inet.report.util.UrlCoder;
import com.inet.report.util.XmlEscaper;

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
import java.util.ArrayList;
import java.util.Arrays;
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
 * Package config class
 * 
 */
public final class ReportConfig extends ReportKeyFactory {

    // true = execute SQL-Statements without a selection formula if
    // reading record from database fails
    private static boolean onErrorExecuteWithoutSF = true;

    /**
     * Set on reload only when the FontAutoScaling value is exactly the lowercase string true.
     */
    private static boolean fontAutoScaling = false;

    /**
     * True when either spelling of the key holds true, ignoring case and surrounding blanks;
     * reloadConfiguration resets it each time.
     */
    private static boolean useNativeFonts = false;

    /**
     * Read like useNativeFonts: either key spelling, case-insensitive true, otherwise false.
     */
    private static boolean useSetPageDevice = false;

    /**
     * Read like useNativeFonts: either key spelling, case-insensitive true, otherwise false.
     */
    private static boolean useImageCompression = false;

    /**
     * Any logData value other than the exact string false turns this on, and applyProperties then
     * dumps the request properties and engine for each report that is not busy.
     */
    private static boolean logData = false;

    /**
     * Starts at 180000 (3 * 60 * 1000), but every reload overwrites it with QueryTimeout, whose
     * default is 0, so the initial value only lasts until the first reload.
     */
    private static int queryTimeout = 3 * 60 * 1000;

    /**
     * Changed only through setCheckingMode; reloadConfiguration leaves it alone.
     */
    private static boolean checkingMode = false;

    /**
     * Defaults to true when neither key spelling is configured; once either is present, only a
     * true value keeps it on.
     */
    private static boolean hasGroupTree = false;

    /**
     * Like hasGroupTree, but four key spellings are checked; it is true when none of them is
     * configured.
     */
    private static boolean compressedPdf = false;

    /**
     * Starts true, but reloadConfiguration sets it false unless useClientLocale holds something
     * other than false, so an unset key disables it after a reload.
     */
    private static boolean useClientLocale = true;

    /**
     * When false, reloadConfiguration skips parsing the scheduler address filter, so the three
     * scheduler arrays keep whatever they held before.
     */
    private static boolean schedulerConfigEnabled;

    /**
     * One shared zero-length array, used wherever an empty address list is needed, so no new empty
     * arrays are created.
     */
    public final static String[] EMPTY_STRINGS = new String[0];

    /**
     * The addresses to be included in the report scheduler configuration page.
     */
    public static String[] schedulerIncludes = EMPTY_STRINGS;

    /**
     * The addresses to be excluded in the report scheduler configuration page.
     */
    public static String[] schedulerExcludes = null;

    /**
     * The address ranges to be included in the report scheduler configuration page. Each entry is a string[2] where the
     * first element is the lowest and the second element the highest address.
     */
    public static String[][] schedulerRanges = null;

    /**
     * initRequestHandlers appends the built-in scheduler handler and then each configured handler
     * on every reload; this class never removes entries.
     */
    private static ObjectList requestHandlers = new ObjectList(2);

    /**
     * local config
     */
    public static Configuration configuration;

    /**
     * ResourceBundles to support different languages
     */
    private static String languageResource;

    /**
     * Null when no LanguageResource is configured, which makes getResourceBundle return null;
     * otherwise it caches bundles looked up by Locale.
     */
    private static HashMap resourceBundles;

    /**
     * The raw formulaExpanderClass value from the configuration; null when the key is absent.
     */
    private static String formulaExpanderClass;

    /**
     * properties checker to verify input parameters
     */
    static PropertiesChecker propertiesChecker;

    /**
     * Parsed from the first three characters of java.version, e.g. "1.8.0_292" gives 1.8 and
     * "17.0.1" gives "17." which parses as 17.0; if the property is missing or too short, it falls
     * back to 1.5.
     */
    private static double javaVersion;

    /**
     * cache of resolved report URLs
     */
    static final HashMap reportUrls;

    /**
     * file extensions of report URLs that are mapped to an export format
     */
    static final HashSet supportedExportFormats;

    static {
        // The listener is registered before the current configuration is read, so a change raised
        // while the configuration loads is not lost.
        try {
            ConfigurationManager confmng = ConfigurationManager.getInstance();
            confmng.addConfigurationChangeListener(new ConfigurationChangeListener() {
                public void configurationChanged(ConfigurationChangeEvent e) {
                    // Event type 0 causes a full reload. Type 2 is handled as a modification event
                    // that lists the changed keys, and only the license key and log.level are
                    // acted on here.
                    if (e.getType() == 0) {
                        reloadConfiguration();
                    } else if (e.getType() == 2) {
                        ConfigurationModificationEvent event = (ConfigurationModificationEvent)e;
                        List list = event.getChangedKeys();
                        final int size = list.size();
                        for (int i = 0; i < size; i++) {
                            String key = (String)list.get(i);
                            if (key.equals(ColumnNames.licenseKeyProperty)) {
                                // The license key is validated again from the configuration's new
                                // value, together with the configured application name.
                                String licenseKey = configuration.get(ColumnNames.licenseKeyProperty, "").trim();
                                ColumnNames.validateLicenseKeys(licenseKey, configuration.get("application", ""));
                            } else if (key.equals("log.level")) {
                                // A log.level that is not a number throws NumberFormatException
                                // inside the listener; the default is 3.
                                BaseUtils.setLogLevel(Integer.parseInt(configuration.get("log.level", "3")));
                            }
                        }
                    }
                }
            });
            // configuration is later compared by identity in isCurrentConfiguration, so this
            // reference decides whether reloadConfiguration thinks anything changed.
            configuration = confmng.getCurrent();
        } catch (RuntimeException e) {
            // A RuntimeException thrown in a static initializer aborts class initialization, so
            // the trace is printed before it is rethrown and the class becomes unusable.
            e.printStackTrace();
            throw e;
        }
        BaseUtils.setLogger(MessageCatalog.getInstance("CC"));
        try {
            // Only the leading three characters are parsed; any failure, including a null property
            // or a string shorter than three characters, is caught and the version falls back to
            // 1.5.
            javaVersion = Double.parseDouble(System.getProperty("java.version").substring(0, 3));
        } catch (Throwable t) {
            javaVersion = 1.5;
            t.printStackTrace();
        }
        // Caches report names resolved to URLs by resolveReportUrl, keyed by the raw report
        // property value.
        reportUrls = new HashMap();
        supportedExportFormats = new HashSet();
        // Report names ending in one of these extensions are rewritten by resolveReportFile to the
        // .rpt file, with the extension used as the init command; "ps2" and "ps3" are listed
        // separately because only exact extensions match.
        supportedExportFormats.add("pdf");
        supportedExportFormats.add("htm");
        supportedExportFormats.add("html");
        supportedExportFormats.add("rtf");
        supportedExportFormats.add("xls");
        supportedExportFormats.add("svg");
        supportedExportFormats.add("csv");
        supportedExportFormats.add("txt");
        supportedExportFormats.add("ps");
        supportedExportFormats.add("ps2");
        supportedExportFormats.add("ps3");
    }
    /**
     * Every member is static, so the constructor is private and never called.
     */
    private ReportConfig() {
        // to prevent initiation
    }

    /**
     * Starts true so the first reload always runs. reloadConfiguration sets it false and never
     * back, so later calls return early while the configuration object is still the current one.
     */
    private static boolean configLoaded = true;

    /**
     * chkpt holds Long timestamps in milliseconds. The result is last minus first, e.g. [1000,
     * 1250, 1600] gives 600. An empty list throws from get(0). Per-checkpoint offsets (0, 250, 350
     * ms) are logged only at debug level and only when each timestamp has a description.
     */
    static long getCheckpointElapsed(ArrayList chkpt, StringList chkptDes) {
        long start = ((Long)chkpt.get(0)).longValue();
        long end = ((Long)chkpt.get(chkpt.size() - 1)).longValue();
        if (BaseUtils.isDebugEnabled()) {
            StringBuilder sb;
            if (chkpt.size() == chkptDes.size()) {
                BaseUtils.logDebug("Report checkpoints");
                long time;
                for (int i = 0; i < chkpt.size(); i++) {
                    time = ((Long)chkpt.get(i)).longValue();
                    sb = new StringBuilder();
                    sb.append("Checkpoint ");
                    sb.append(chkptDes.elementAt(i));
                    sb.append(": ");
                    sb.append(time - start);
                    sb.append("ms");
                    BaseUtils.logDebug(sb.toString());
                }
            }
        }
        return end - start;
    }

    /**
     * Returns the internal report state of the given engine.
     * 
     * @param engine
     *            is the engine to obtain the report state from
     * @return is the report state for internal access
     */
    public static Report getEngineState(Engine engine) {
        // Gives callers in other packages the package-level engineState of an Engine.
        return engine.engineState;
    }

    /**
     * Goes through engineState, so a null engine throws NullPointerException.
     */
    public static FormulaEngine getFormulaEngine(Engine engine) {
        return engine.engineState.formulaEngine;
    }

    /**
     * Builds the HTML error page for the given throwable.
     * 
     * @param e
     *            the throwable that is shown in the html error file
     * @param initProps
     *            the request properties
     * @return byte[] of the error page
     */
    static byte[] buildErrorPage(Throwable e, Properties initProps) {
        // Prompt warnings are not errors for the user, so they get the prompt page instead of the
        // error template.
        if (e instanceof PromptRequestWarning) {
            return PromptRequestHtml.buildPage((PromptRequestWarning)e, initProps);
        }
        if (e instanceof ReportException) {
            ReportException re = (ReportException)e;
            // Message id 2500 is shown through the scheduler's error page. The "adress" key
            // (spelled as it stands) is set first for that page. If writing fails, the generic
            // template below is used instead.
            if (re.messageId == 2500) {
                initProps.put("adress", "?init=scheduler");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    SchedulerPages.writeError(bos, initProps, re);
                    return bos.toByteArray();
                } catch (IOException ioe) {
                    // Fallback
                }
            }
        }
        String html;
        try {
            // The whole template is read into an array sized by available(). A missing resource
            // (null stream) or a read returning no bytes throws, and the outer catch then falls
            // back to the plain e.toString() text.
            InputStream in = BaseUtils.ownClass.getResourceAsStream("error.html");
            int s = in.available();
            byte[] d = new byte[s];
            int r, pos = 0;
            while (s > 0) {
                r = in.read(d, pos, s);
                if (r <= 0) {
                    throw new RuntimeException("Cannot read error.html");
                }
                pos += r;
                s -= r;
            }
            in.close();
            // This deprecated String constructor maps each byte to one char with a high byte of 0,
            // so the template is treated as single-byte text.
            html = new String(d, 0);
            String param[] = new String[8];
            String lastMsg = e.getMessage();
            // Messages that are null or shorter than 20 characters get the simple class name, e.g.
            // a NullPointerException with no message becomes "NullPointerException" and a message
            // "closed" becomes "IOException: closed".
            if ((lastMsg == null) || (lastMsg.length() < 20)) {
                String className = e.getClass().getName();
                className = className.substring(className.lastIndexOf('.') + 1);
                lastMsg = (lastMsg != null) ? className + ": " + lastMsg : className;
            }
            // Every value that comes from the exception or the request is XML-escaped before it is
            // put into the HTML; the error code and cache type are numbers and are not escaped.
            param[0] = XmlEscaper.escape(lastMsg);
            if (e instanceof ReportException) {
                param[1] = String.valueOf(((ReportException)e).getErrorCode());
            } else {
                param[1] = "";
            }
            // The format parameter takes precedence over init for the command shown on the page.
            String initcmd = initProps.getProperty("format", initProps.getProperty("init", ""));
            param[2] = XmlEscaper.escape(initcmd);
            param[3] = XmlEscaper.escape(Engine.getVersion());
            try {
                param[4] = XmlEscaper.escape(System.getProperty("java.version", "") + "; "
                    + System.getProperty("java.vm.name", "") + "; " + System.getProperty("java.vendor"));
            } catch (Throwable t) {
                param[4] = "";
            }
            try {
                param[5] = XmlEscaper.escape(System.getProperty("os.name", "") + " " + System.getProperty("os.version", ""));
            } catch (Throwable t) {
                param[5] = "";
            }
            // Slot 6 receives the numeric cache type from CacheConfig.
            param[6] = String.valueOf(CacheConfig.getCacheType());
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            param[7] = XmlEscaper.escape(sw.toString());
            int i1;
            // Placeholders {0} to {7} are replaced in order. Each one is exactly three characters
            // because the index is a single digit, which makes substring(i1 + 3) correct. i1 skips
            // past the inserted text so that a value which itself contains "{n}" is not replaced
            // again.
            for (int i = 0; i < param.length; i++) {
                i1 = 0;
                while ((i1 = html.indexOf("{" + i + "}", i1)) >= 0) {
                    html = html.substring(0, i1) + param[i] + html.substring(i1 + 3);
                    i1 += String.valueOf(param[i]).length();
                }
            }
        } catch (Throwable t) {
            BaseUtils.printStackTrace(t);
            html = e.toString();
        }
        if (BaseUtils.isStatusEnabled()) {
            BaseUtils.logWarn("sending HTML error:" + e.toString());
        }
        // Whichever path produced html, the page is turned into bytes by BaseUtils.toBytes.
        return BaseUtils.toBytes(html);
    }

    /**
     * Applies request properties to a report in a fixed order. Report file, query file, selection
     * formula, locale and page limit come first. Then global datasource settings, then indexed
     * keys, then subreports, then global user and password, SQL, group formula and the checker.
     * References are rebuilt last, so the checker sees every value already applied.
     */
    public static void applyProperties(Object init, Engine report, Properties initProps, PropertiesChecker checker,
            Object checkerState, boolean isSub) throws ReportException {
        // A main report without a report property gets a warning and nothing else is applied;
        // subreports skip this check.
        if ((initProps.getProperty("report") == null) && !isSub) {
            BaseUtils.logWarn(report.getMsg().getMsg("NoRptFile"));
            return;
        }
        report.setUserProperties(initProps);
        if (initProps.getProperty("queryfile") != null) {
            try {
                String report2 = initProps.getProperty("report");
                if (report2.indexOf(':') < 3) {
                    report2 = "file:" + report2;
                }
                URL codeBaseURL = new URL(report2);
                report.setQueryFile(new URL(codeBaseURL, initProps.getProperty("queryfile")),
                    report.engineState.subreportIndex);
            } catch (Throwable e) {
                // Any failure, including a malformed URL, is reported as InvalidQryURL and ends
                // the call.
                throw EngineReportExceptionFactory.createReportException(report, "InvalidQryURL");
            }
        }
        if (!isSub) {
            // the report file is only set for main reports
            report.setReportFile(initProps.getProperty("report"));
        }
        if (initProps.getProperty("sf") != null) {
            report.setSF(initProps.getProperty("sf"));
        }

        String locale = initProps.getProperty("locale");
        // Takes the first two characters as language and characters 3 to 5 as country, e.g.
        // "de_CH" gives de/CH. With only "de", the country of the report's current locale is kept.
        // Values shorter than two characters are ignored.
        if (locale != null && useClientLocale && locale.length() >= 2) {
            String language = locale.substring(0, 2);
            String country = locale.length() >= 5 ? locale.substring(3, 5) : report.engineState.reportLocale
                .getCountry();
            report.setClientLocale(new Locale(language, country));
        }

        if (initProps.getProperty("stopafterpage") != null) {
            // A value that is not a number throws NumberFormatException out of this method.
            report.stopAfterPage(Integer.parseInt(initProps.getProperty("stopafterpage", "0")));
        }
        // One flat list of the main report's datasources followed by every subreport's; each
        // global setting below is applied to all of them.
        ArrayList datasources = getAllDatasources(report);
        String url_ = initProps.getProperty("url");
        if (url_ != null) {
            for (int i = 0; i < datasources.size(); i++) {
                ((Datasource)datasources.get(i)).setUrl(url_);
            }
        }
        String dll_ = initProps.getProperty("dll");
        if (dll_ != null) {
            for (int i = 0; i < datasources.size(); i++) {
                ((Datasource)datasources.get(i)).setDll(dll_);
            }
        }
        String ds_ = initProps.getProperty("datasource");
        if (ds_ != null) {
            for (int i = 0; i < datasources.size(); i++) {
                ((Datasource)datasources.get(i)).setDataSourceConfigurationName(ds_);
            }
        }
        String host_ = initProps.getProperty("host");
        if (host_ != null) {
            for (int i = 0; i < datasources.size(); i++) {
                ((Datasource)datasources.get(i)).setHost(host_);
            }
        }
        // catalog wins over database when both are given.
        String db_ = initProps.getProperty("catalog");
        if (db_ == null) {
            db_ = initProps.getProperty("database");
        }
        if (db_ != null) {
            for (int i = 0; i < datasources.size(); i++) {
                ((Datasource)datasources.get(i)).setCatalog(db_);
            }
        }
        String uid_ = initProps.getProperty("schema");
        if (uid_ != null) {
            for (int i = 0; i < datasources.size(); i++) {
                ((Datasource)datasources.get(i)).setSchema(uid_);
            }
        }

        String key;
        String keyValue;
        // Handles indexed keys, where a known prefix is followed by an index or a prompt name. The
        // prefix loop does not stop at the first match, so the last matching prefix in enum order
        // sets both the prefix length and the id.
        for (Enumeration en = initProps.propertyNames(); en.hasMoreElements();) {
            key = (String)en.nextElement();
            String org = key;
            key = key.toLowerCase();
            int id = -1;
            int stringLen = -1;
            for (DbPropertyKeys.KeyPrefix prfx : DbPropertyKeys.KeyPrefix.values()) {
                if (key.startsWith(prfx.name())) {
                    stringLen = prfx.name().length();
                    id = prfx.getLength();
                }
            }
            if (id == -1) {
                continue;
            }
            keyValue = initProps.getProperty(org);
            if (keyValue == null) {
                continue;
            }
            // The suffix is cut from the original key, so prompt names keep their case while only
            // the prefix match ignored case.
            key = org.substring(stringLen);
            // A suffix that names a prompt field is never treated as an index. Only id 6 sets the
            // prompt by name, and the name onrefresh is excluded.
            if (report.engineState.getPromptField(key) != null) {
                if (id == 6 && key != null && !key.equals("onrefresh")
                    && key.length() > 0) {
                    report.setPrompt(key, keyValue);
                }
                continue;
            }
            int index = -1;
            try {
                // Suffixes that do not parse as an integer are skipped without a warning.
                index = Integer.valueOf(key);
            } catch (Throwable t) {
                continue;
            }
            // Datasource ids resolve the flat index across the main report and its subreports, and
            // indexes out of range are ignored. Because these run after the global url, host,
            // catalog and similar settings, an indexed value replaces the global one for that
            // datasource.
            switch (id) {
                case 4:
                    Datasource datasource = getDatasourceByIndex(report, index);
                    if (datasource != null) {
                        datasource.setUsername(keyValue);
                    }
                    break;

                case 5:
                    report.setSproc(keyValue, index);
                    break;
                case 6:
                    report.setPrompt(keyValue, index);
                    break;
                case 8:
                    String pwd;
                    pwd = keyValue;
                    // Unlike the global password below, a decrypt failure here is not caught and
                    // leaves this method.
                    pwd = BaseUtils.decrypt(pwd);

                    datasource = getDatasourceByIndex(report, index);
                    if (datasource != null) {
                        datasource.setPassword(pwd);
                    }
                    break;
                case 9:
                    datasource = getDatasourceByIndex(report, index);
                    if (datasource != null) {
                        datasource.setHost(keyValue);
                    }
                    break;

                case 10:
                    datasource = getDatasourceByIndex(report, index);
                    if (datasource != null) {
                        datasource.setDll(keyValue);
                    }
                    break;

                case 11:
                    datasource = getDatasourceByIndex(report, index);
                    if (datasource != null) {
                        datasource.setCatalog(keyValue);
                    }
                    break;

                case 12:
                    datasource = getDatasourceByIndex(report, index);
                    if (datasource != null) {
                        datasource.setSchema(keyValue);
                    }
                    break;

                case 13:
                    datasource = getDatasourceByIndex(report, index);
                    if (datasource != null) {
                        datasource.setUrl(keyValue);
                    }
                    break;

                case 14:
                    datasource = getDatasourceByIndex(report, index);
                    if (datasource != null) {
                        datasource.setDataSourceConfigurationName(keyValue);
                    }
                    break;
                default:
                    break;

            }
        }
        // parse 'subreport_ondemand' before 'subreport'
        String ondemand = initProps.getProperty("subreport_ondemand", null);
        if (ondemand != null) {
            // The on-demand list is converted by parseOnDemandSubreports and goes through the same
            // report.applyProperties as the plain subreport value.
            report.applyProperties(parseOnDemandSubreports(ondemand));
        }
        String subreport = initProps.getProperty("subreport", null);
        if (subreport != null) {
            report.applyProperties(subreport);
        }
        String name = initProps.getProperty("user");
        // User and password are applied after the indexed keys, so a global user or password
        // replaces any per-index value set in the loop.
        if (name != null) {
            for (int i = 0; i < datasources.size(); i++) {
                ((Datasource)datasources.get(i)).setUsername(name);
            }
        }
        String pwd = initProps.getProperty("password");
        if (pwd != null) {
            try {
                // If decryption fails, the stack trace is logged and the raw value is used as the
                // password.
                pwd = BaseUtils.decrypt(pwd);
            } catch (Throwable t) {
                BaseUtils.printStackTrace(t);
            }
            for (int i = 0; i < datasources.size(); i++) {
                ((Datasource)datasources.get(i)).setPassword(pwd);
            }
        }

        String sql = initProps.getProperty("sql");
        if (sql != null) {
            // The check runs on a lowercased, trimmed copy, but setSql receives the original text.
            // Because && binds tighter than ||, the value is rejected when it has no allowed
            // prefix or when anything but semicolons and blanks follows the first semicolon.
            // "SELECT a FROM t;" passes, while "select 1; delete from t" and "update t set x=1"
            // are rejected.
            sql = sql.toLowerCase().trim();
            // one query or call only: a semicolon may end the statement but no further statement may follow it
            if (!sql.startsWith("select") && !sql.startsWith("with") && !sql.startsWith("exec")
                && !sql.startsWith("call") && !sql.startsWith("{call") && !sql.startsWith("{?=call")
                || sql.indexOf(';') != -1 && sql.substring(sql.indexOf(';')).replace(';', ' ').trim().length() > 0) {
                throw EngineReportExceptionFactory.createReportException(report, "SqlNotSelect");
            }
            report.setSql(initProps.getProperty("sql"));
        }
        if (initProps.getProperty("gf") != null) {
            report.setGF(initProps.getProperty("gf"));
        }
        // apply checker
        if (checker != null) {
            // A ReportException from the checker aborts the request; any other failure is only
            // logged and the request continues.
            try {
                checker.checkProperties(report, initProps, checkerState);
            } catch (ReportException e) {
                throw e;
            } catch (Throwable t) {
                BaseUtils.logWarn("Could not check properties:");
                BaseUtils.printStackTrace(t);
            }
        }
        // refresh the references after the properties have been applied
        report.resetReferenceState();
        report.initializeReferences();
        // The dump is skipped while the engine is busy.
        if (logData && !report.engineState.isBusy()) {
            CoreFileDumper.writeProperties(initProps, report.engineState);
            CoreFileDumper.writeEngine(report);
        }

    }

    /**
     * Collects the main report's datasources first, then those of each subreport in list order.
     * The initial capacity is only a size hint.
     */
    private static ArrayList getAllDatasources(Engine report) throws ReportException {

        ArrayList dbs = new ArrayList(
            report.getDatabaseTables().countTableSources() + (report.engineState.subreports == null ? 0 : report.engineState.subreports.size()));
        for (int i = 0; i < report.getDatabaseTables().getDatasourceCount(); i++) {
            dbs.add(report.getDatabaseTables().getDatasource(i));
        }
        for (int i = 0; report.engineState.subreports != null && i < report.engineState.subreports.size(); i++) {
            Engine e = ((Report)report.engineState.subreports.get(i)).getEngine();
            for (int k = 0; k < e.getDatabaseTables().getDatasourceCount(); k++) {
                dbs.add(e.getDatabaseTables().getDatasource(k));
            }
        }
        return dbs;
    }

    /**
     * The index runs across all datasources. With two in the main report and three in the first
     * subreport, index 3 becomes 3 - 2 = 1, which is the subreport's second datasource. An index
     * beyond the last datasource returns null.
     */
    private static Datasource getDatasourceByIndex(Engine report, int index) {
        DatabaseTables dbt = report.engineState.getDatabaseTables();
        if (index < dbt.getDatasourceCount()) {
            return dbt.getDatasource(index);
        }
        index -= dbt.getDatasourceCount();
        for (int i = 0; report.engineState.subreports != null && i < report.engineState.subreports.size(); i++) {
            dbt = ((Report)report.engineState.subreports.get(i)).getDatabaseTables();
            if (index < dbt.getDatasourceCount()) {
                return dbt.getDatasource(index);
            }
            index -= dbt.getDatasourceCount();
        }
        return null;
    }

    /**
     * Returns true for the eight type codes 6, 7, 8, 9, 10, 11, 14 and 15 and false for any other
     * value.
     */
    protected static boolean isSqlDatabaseType(int databaseType) {
        switch (databaseType) {
            case 6:
            case 11:
            case 10:
            case 15:
            case 9:
            case 14:
            case 8:
            case 7:
                return true;
            default:
                return false;
        }
    }

    /**
     * '?' is treated like '&'. In "sales.rpt?init=pdf" the first segment "sales.rpt" has no '=',
     * so it becomes the report property and "init=pdf" is parsed. "init=pdf&report=x" is parsed as
     * a whole. With a bare "a.rpt", indexOf returns -1, so the whole string is parsed again and
     * adds nothing.
     */
    public static void parseUrlParameters(String init, Properties p, boolean showDuplicateWarning) {
        // init could have the following syntax /fetchFile?xxxx
        // remove ?
        if (init == null || init.length() == 0) {
            return; // nothing to parse
        }
        init = init.replace('?', '&');
        String sr = "";
        if (init.indexOf('&') == -1) {
            sr = init;
        } else {
            sr = init.substring(0, init.indexOf('&'));
        }
        if (sr.indexOf('=') != -1) {
            parseParameters(init, p, showDuplicateWarning);
        } else {
            p.put("report", sr);
            parseParameters(init.substring(init.indexOf('&') + 1), p, showDuplicateWarning);
        }
    }

    /**
     * sets the property "report" and the property "init" based on the property "context" from the servlet parameters
     */
    static String resolveReportFile(Properties p) {
        // A "/sales.pdf" context becomes report "sales.rpt" with init "pdf", and "rpt" is
        // returned. "sales.rpt" returns "rpt" without setting init. A name without a dot returns
        // "". Other extensions come back lowercased and the name is left unchanged.
        String ext = "";
        String report = p.getProperty("report");
        if (report == null) {
            report = p.getProperty("context");
            if (report == null) {
                return "";
            }
            if (report.startsWith("/")) {
                report = report.substring(1);
            }
            p.put("report", report);
            p.remove("context");
        }
        int index = report.lastIndexOf('.');
        if (index < 0) {
            return "";
        }
        ext = report.substring(index + 1).toLowerCase();
        if (supportedExportFormats.contains(ext)) {
            p.put("init", ext);
            p.put("report", report.substring(0, report.length() - ext.length()) + "rpt");
            ext = "rpt";
        }
        return ext;
    }

    /**
     * Keys are lowercased before URL-decoding and values are only decoded. Segments without '='
     * are ignored, and empty values are kept. A repeated key overwrites the earlier value, so
     * "a=1&A=2" leaves a=2, and the duplicate is only logged at debug level.
     */
    static void parseParameters(String init, Properties p, boolean showDuplicateWarning) {
        // split the parameter list at '&'
        int start = 0;
        int end;
        while ((end = init.indexOf('&', start)) != -1) {
            // split each parameter at '='
            String para = init.substring(start, end);
            int pos = para.indexOf('=');
            if (pos != -1) {
                String key = para.substring(0, pos).toLowerCase();
                String value = para.substring(pos + 1);
                key = UrlCoder.decode(key);
                value = UrlCoder.decode(value);
                if ((p.getProperty(key) != null) && showDuplicateWarning) {
                    if (BaseUtils.isDebugEnabled()) {
                        BaseUtils.logDebug("Warning, the following property has been specified at least twice: "
                            + key);
                    }
                }
                p.put(key, value);
            }
            start = end + 1;
        }
        // The text after the last '&' is never reached by the loop and is handled here with the
        // same rules.
        String para = init.substring(start);
        int pos = para.indexOf('=');
        if (pos != -1) {
            String key = para.substring(0, pos).toLowerCase();
            String value = para.substring(pos + 1);
            key = UrlCoder.decode(key);
            value = UrlCoder.decode(value);
            if ((p.getProperty(key) != null) && showDuplicateWarning) {
                if (BaseUtils.isDebugEnabled()) {
                    BaseUtils.logDebug("Warning, the following property has been specified at least twice: " + key);
                }
            }
            p.put(key, value);
        }
    }

    /**
     * Delegates unchanged to getRelevantParamsNoSort.
     */
    static String getRelevantParams(Properties params) {
        return getRelevantParamsNoSort(params);
    }

    /**
     * Normalize the http-server url and stores it with and without the port.
     * 
     * @param initProps
     *            the properties to get the path to read from
     * @param host
     *            the default value if no http_server_port is set
     */
    static void normalizeHttpServerPort(Properties initProps, String host) {
        String sport = initProps.getProperty("http_server_port", host);
        String firstPart = sport.substring(0, sport.indexOf(":") + 3);
        String remain = sport.substring(sport.indexOf(":") + 3);
        String addressWithPort = firstPart + remain;
        String addressWithoutPort = null;
        if (remain.lastIndexOf(":") != -1) {
            remain = remain.substring(0, remain.lastIndexOf(":"));
            addressWithoutPort = firstPart + remain;
        } else {
            addressWithoutPort = addressWithPort;
        }
        initProps.put("http_server_port", addressWithPort);
        initProps.put("http_server", addressWithoutPort);
    }

    /**
     * Cuts the given string at the position of the first new line and if the string has more pixels than the given
     * 'width' on the given 'font', cuts the string again after the available pixels.
     */
    static String truncateToWidth(String text, FontMetrics font, int width) {
        // Only a newline after the first character cuts the text, so a leading newline is kept.
        // With every character 7 pixels wide and width 20, "abc" reaches 21 at the third character
        // and "ab" (14 pixels) is returned. Null is returned unchanged.
        if (text != null) {
            // cut string at first new line
            int nl = text.indexOf("\n");
            if (nl > 0) {
                text = text.substring(0, nl);
            }
            // check string length for given font and width
            int textWidth = 0;
            for (int i = 0; i < text.length(); i++) {
                textWidth += font.charWidth(text.charAt(i));
                if (textWidth > width) {
                    // cut the text
                    return text.substring(0, i);
                }
            }
        }
        return text;
    }

    /**
     * Shuts down all thread pools.
     */
    static synchronized void shutdown() {
        // Statistics are flushed first, before connection threads, pools, cache, socket server and
        // scheduler are stopped. The metadata cache is cleared and the override flag reset last.
        UsageStatistics.flush();
        ConnectionPool.interruptThreads();
        Report.shutdownPools();
        Cache.shutdown();
        ReportSocket.server.shutdown();
        Scheduler.getInstance().stop();
        Database.metaDataCache.clear();
        ColumnNames.setOverrideFlag(false);
    }

    /**
     * Reloads all settings from the current configuration.
     */
    public synchronized static void reloadConfiguration() {
        // Returns early when the configuration object has not changed since a reload already ran.
        // The first call passes because configLoaded starts true, and a switch to another
        // configuration object passes because the identity check fails.
        if ((ReportConfig.isCurrentConfiguration()) && !configLoaded) {
            return;
        }
        
        configLoaded = false;

        ConfigurationManager confmng = ConfigurationManager.getInstance();
        configuration = confmng.getCurrent();
        confmng.setCurrent(configuration);

        // Stays 0 unless the cluster level is 1, 2 or 3, in which case cache.type decides.
        int cacheType = 0;

        try {
            // log.engine defaults to true and log.driver to false. A log.level that is not a
            // number throws and the outer catch skips the rest of the logging setup.
            String logFile = configuration.get("log.file");
            String logDate = configuration.get("log.dateformat", null);
            boolean enableDriverLog = getConfigBoolean("log.driver", false);
            boolean enableEngineLog = "true".equalsIgnoreCase(configuration.get("log.engine", "true"));
            BaseUtils.setLogLevel(Integer.parseInt(configuration.get("log.level", "3")));
            if (logDate != null) {
                BaseUtils.setDateFormat(logDate);
            }
            // With a log file, both logs share one FileOutputStream that replaces any existing
            // file, and missing parent directories are created first. When neither log is enabled,
            // the JDBC and engine logs are turned off.
            if (logFile != null && logFile.length() > 0) {
                try {
                    if (enableDriverLog || enableEngineLog) {
                        new File(logFile).getAbsoluteFile().getParentFile().mkdirs();
                        FileOutputStream out = new FileOutputStream(logFile);
                        if (enableDriverLog) {
                            DriverManager.setLogWriter(new PrintWriter(out));
                        }
                        Engine.setLogStream(enableEngineLog ? new PrintStream(out) : null);
                    } else {
                        DriverManager.setLogWriter(null);
                        Engine.setLogStream(null);
                    }
                } catch (Throwable t) {
                    System.err.println("Could not create log stream to file: " + logFile);
                    BaseUtils.printStackTrace(t);
                }

            } else {
                // Without a log file, the driver log goes to standard output only when enabled,
                // and the engine log goes to standard output or is turned off.
                if (enableDriverLog) {
                    DriverManager.setLogWriter(new PrintWriter(System.out));
                }
                Engine.setLogStream(enableEngineLog ? System.out : null);
            }
        } catch (Throwable t) {
            BaseUtils.printStackTrace(t);
        }
        Chart.initChart();
        String licenseKey = configuration.get(ColumnNames.licenseKeyProperty, "").trim();
        String application = configuration.get("application", "");
        // The returned text is logged further down, in the environment report.
        String licenseInfo = ColumnNames.validateLicenseKeys(licenseKey, application);
        CoreFileDumper.configure(configuration);
        logData = !configuration.get("logData", "false").equals("false");
        useNativeFonts = configuration.get("useNativeFonts", "false").trim().equalsIgnoreCase("true")
            || configuration.get("UseNativeFonts", "false").trim().equalsIgnoreCase("true");
        useSetPageDevice = configuration.get("useSetPageDevice", "false").trim().equalsIgnoreCase("true")
            || configuration.get("UseSetPageDevice", "false").trim().equalsIgnoreCase("true");
        useImageCompression = configuration.get("useImageCompression", "false").trim().equalsIgnoreCase("true")
            || configuration.get("UseImageCompression", "false").trim().equalsIgnoreCase("true");
        // Caching is configurable only for cluster levels 1 to 3; any other level keeps cache type
        // 0.
        int clusterType = ColumnNames.getClusterLevel();
        if ((clusterType > 0) && (clusterType < 4)) {
            cacheType = getConfigInt("cache.type", 0);
        }
        useClientLocale = !configuration.get("useClientLocale", "false").trim().equalsIgnoreCase("false");
        // The locale request parameter is registered with ReportKeyFactory as allowed or not
        // according to the same flag.
        ReportKeyFactory.addAllowedKeyParameter("locale", useClientLocale);
        boolean useMetaDataCache = getConfigBoolean("metaDataCache.enabled", false);
        // In designer XML mode the metadata cache is off whatever the key says.
        if (ColumnNames.isDesignerXml()) {
            useMetaDataCache = false;
        }
        Database.metaDataCacheEnabled = useMetaDataCache;
        // The timeout is given in minutes: 10 becomes 600000 ms, and any value below 1 is passed
        // on as -1.
        long metaDataTimeout = getConfigLong("metaDataCache.timeout", 10); // 10min
        if (metaDataTimeout < 1) {
            Database.metaDataCache.setTimeout(-1L);
        } else {
            Database.metaDataCache.setTimeout(metaDataTimeout * 60 * 1000);
        }
        if (useMetaDataCache) {
            // The listener only writes debug log lines when keys are added to or removed from the
            // cache.
            Database.metaDataCache.setCacheListener(new CacheListener() {
                public void onAdded(Object key) {
                    if (BaseUtils.isDebugEnabled()) {
                        BaseUtils.logDebug("[METADATACACHE] added key: " + key.toString());
                    }
                }
                public void onRemoved(Object key) {
                    if (BaseUtils.isDebugEnabled()) {
                        BaseUtils.logDebug("[METADATACACHE] timed out key: " + key.toString());
                    }
                }
            });
        }
        if (BaseUtils.isLoggerEnabled()) {
            String prodName = ColumnNames.getProductName();
            BaseUtils.logInfo("\n" + prodName + " version:         " + Engine.getVersion());
            String licenseKeyToPrint = licenseKey;
            // Keys longer than 23 characters are shortened to 23 characters plus "..." on the
            // license summary line.
            if (licenseKeyToPrint.length() > 23) {
                licenseKeyToPrint = licenseKeyToPrint.substring(0, 23) + "...";
            }
            BaseUtils.logInfo("\n" + prodName + " license:         " + ColumnNames.getLicenseDescription()
                + " - " + licenseKeyToPrint + "\n");
            String licenseText = ColumnNames.getLicenseText();
            if (licenseText != null && licenseText.length() > 0) {
                BaseUtils.logInfo("Licensee:                            " + licenseText + "\n");
            }
            boolean expired;
            try {
                // If the license check itself fails, the license is treated as not expired.
                expired = ColumnNames.checkLicense(0);
            } catch (Throwable t) {
                expired = false;
            }
            if (ColumnNames.getLicenseType() != -1) {
                // The full key is printed for any license type except -1, when the license is not
                // expired, when access 0 is not allowed, or when it is expired and of type 2, 3, 7
                // or 15.
                if (!expired || !ColumnNames.allowsAccess(0)
                    || (expired && (ColumnNames.getLicenseType() == 3
                        || ColumnNames.getLicenseType() == 2
                        || ColumnNames.getLicenseType() == 7 || ColumnNames
                        .getLicenseType() == 15))) {
                    logInfo("License Key:                         " + licenseKey + "\n");
                }
            }

            logInfo(licenseInfo);
            logInfo("Number of processors available:      " + ColumnNames.getProcessorCount());
            logInfo("Operating system name:               " + getSystemProperty("os.name") + " "
                + getSystemProperty("os.version") + " (" + getSystemProperty("os.arch") + ")");
            logInfo("OS patch:                            " + getSystemProperty("sun.os.patch.level"));
            logInfo("CPU:                                 " + getSystemProperty("sun.cpu.isalist"));
            logInfo("Java Runtime Environment vendor:     " + getSystemProperty("java.vendor"));
            logInfo("Java Runtime Environment version:    " + getSystemProperty("java.version"));
            logInfo("Java Virtual Machine name:           " + getSystemProperty("java.vm.name"));
            logInfo("Java Virtual Machine version:        " + getSystemProperty("java.vm.version"));
            logInfo("Java Virtual Machine info:           " + getSystemProperty("java.vm.info"));
            logInfo("Java class format version:           " + getSystemProperty("java.class.version"));
            logInfo("Java class path:                     " + getSystemProperty("java.class.path"));
            logInfo("Java library path:                   " + getSystemProperty("java.library.path"));
            logInfo("Java default temp dir:               " + getSystemProperty("java.io.tmpdir"));
            logInfo("Java extension directory:            " + getSystemProperty("java.ext.dirs"));
            // Integer division rounds down, e.g. 1073741824 bytes gives 1024 MB.
            long maxMemMB = Runtime.getRuntime().maxMemory() / 1024 / 1024;
            logInfo("Maximum memory:                      " + maxMemMB + " MB");
            logInfo("File encoding:                       " + getSystemProperty("file.encoding"));
            logInfo("AWT headless property:               " + getSystemProperty("java.awt.headless"));
            logInfo("User's account name:                 " + getSystemProperty("user.name"));
            logInfo("User's region:                       " + getSystemProperty("user.region"));
            logInfo("User's timezone:                     " + getSystemProperty("user.timezone"));
            logInfo("Default locale:                      " + Locale.getDefault().toString());
            logInfo("User's home directory:               " + getSystemProperty("user.home"));
            logInfo("User's current working directory:    " + getSystemProperty("user.dir"));
            logInfo("Current time:                        " + Calendar.getInstance().getTime());
            try {
                String scope = ConfigurationManager.getScopeName(ReportConfig.configuration.getScope());
                StringBuffer scopebuf = new StringBuffer("Current configuration (scope/name):  ");
                scopebuf.append(ConfigurationManager.getScopeName(ReportConfig.configuration.getScope()));
                scopebuf.append("/");
                scopebuf.append(ReportConfig.configuration.getName());
                // For the user scope, the name of the account running the process is appended.
                if (scope.equalsIgnoreCase("user")) {
                    scopebuf.append(" (User: ");
                    scopebuf.append(System.getProperty("user.name"));
                    scopebuf.append(" )");
                }
                BaseUtils.logInfo(scopebuf.toString());
            } catch (Throwable t) {
                // ignore
            }
            logInfo("Cache type:                          " + CacheConfig.getCacheTypeName(cacheType) + "\n");
            if (BaseUtils.isDebugEnabled()) {
                // The full configuration dump happens only at debug level; logProperties leaves
                // out the password and the license key.
                logProperties(configuration.getProperties(), "global config");
            }
        }

        // This message is logged outside the isLoggerEnabled block.
        BaseUtils.logInfo("If an error occurs while checking or Brightline Reports hangs, "
            + "then please read the Brightline Reports FAQ at: http://docs.brightline.example/faq/index.htmlguidelines.html#DeployUnix");
        Image image = null;
        try {
            // Creating a 1x1 image tests whether the graphics environment works. On failure a
            // fatal message is logged, but the reload goes on.
            image = ImageTools.createBlankImage(1, 1);
        } catch (Throwable t) {
            BaseUtils.printStackTrace(t);
        }
        if (image == null) {
            BaseUtils
                .logFatal("\nCould not initialize the graphical environment.  Please read the FAQ \"Cannot initialize the graphical environment.\" at: "
                    + "http://docs.brightline.example/faq/index.htmlerrors.html#InitializeGraphicalEnvironment");
        }

        BaseUtils.logInfo("... done checking environment.\n");

        // dump classloader diagnostics and cleanse memory
        if (BaseUtils.classLoader instanceof UpdateableClassLoader) {
            BaseUtils.resetClassLoader();
        }
        clearLibraryState();

        // Add configured library directories to the classpath, including "lib"
        loadLibraryPath();

        try {
            if ((configuration.get("hasgrouptree") == null) && (configuration.get("hasGroupTree") == null)) {
                hasGroupTree = true; // default if not configured
            } else {
                hasGroupTree = configuration.get("hasgrouptree", "false").trim().equalsIgnoreCase("true")
                    || configuration.get("hasGroupTree", "false").trim().equalsIgnoreCase("true");
            }
            if ((configuration.get("compressedpdf") == null) && (configuration.get("compressedPdf") == null)
                && (configuration.get("CompressedPdf") == null) && (configuration.get("CompressedPDF") == null)) {
                compressedPdf = true; // default if not configured
            } else {
                compressedPdf = configuration.get("compressedpdf", "false").trim().equalsIgnoreCase("true")
                    || configuration.get("compressedPdf", "false").trim().equalsIgnoreCase("true")
                    || configuration.get("CompressedPdf", "false").trim().equalsIgnoreCase("true")
                    || configuration.get("CompressedPDF", "false").trim().equalsIgnoreCase("true");
            }
        } catch (Throwable t) {
            BaseUtils.printStackTrace(t);
        }
        try {
            // Any previous bundles are dropped first, so a failed load or an empty
            // LanguageResource leaves localization turned off.
            resourceBundles = null;
            languageResource = configuration.get("LanguageResource");
            if (languageResource != null && languageResource.length() > 0) {
                ResourceBundle bundle = ResourceBundle.getBundle(languageResource, Locale.getDefault(),
                    BaseUtils.classLoader);
                resourceBundles = new HashMap();
                resourceBundles.put(bundle, Locale.getDefault());
            }
        } catch (Throwable t) {
            BaseUtils.printStackTrace(t);
        }
        // MaxConnections defaults to 10, ConnectionPoolTimeout is multiplied by 60 (10 gives 600),
        // and LoginTimeout is passed on unchanged.
        int max = getConfigInt("MaxConnections", 10);
        ConnectionPool.getInstance().setMaxConnections(max);
        max = getConfigInt("ConnectionPoolTimeout", 10);
        ConnectionPool.getInstance().setIdleTimeout(max * 60);
        max = getConfigInt("LoginTimeout", 10);
        ConnectionPool.getInstance().setLoginTimeout(max);
        queryTimeout = getConfigInt("QueryTimeout", 0);
        try {
            // Only the exact string true enables it, so "TRUE" turns it off.
            onErrorExecuteWithoutSF = configuration.get("OnError_ExecuteSQL_WithoutSF", "true").equals("true");
        } catch (Throwable t) {
            // do nothing
        }
        fontAutoScaling = configuration.get("FontAutoScaling", "false").equals("true");
        formulaExpanderClass = configuration.get("formulaExpanderClass");
        // These three share one try, so a failure in loadConfiguration also skips the request
        // handlers and the cache configuration.
        try {
            ColumnNames.loadConfiguration(configuration);
            initRequestHandlers(configuration);
            CacheConfig.configure(configuration, cacheType);
        } catch (Throwable t) {
            BaseUtils.printStackTrace(t);
        }
        // The cache is shut down right after CacheConfig has been configured.
        Cache.shutdown();

        schedulerConfigEnabled = getConfigBoolean("scheduler_config.enabled", false);
        // Only parsed when the scheduler configuration is enabled; otherwise the earlier include,
        // exclude and range arrays stay.
        if (schedulerConfigEnabled) {
            parseSchedulerAddressFilter(configuration.get("scheduler_config.addressfilter"));
        }

        UsageStatistics.printStatistics();

        try {
            // A font loading failure is logged as an error and the reload continues.
            FontPool.loadFonts();
        } catch (Throwable t) {
            BaseUtils.logError("can't load embedded fonts: " + t.getMessage());
        }

        try {
            // Embedded fonts are turned off only when the value is exactly the string false; any
            // other value, or a missing key, enables them.
            if (configuration.get("mapToAdobeFonts", "true").equals("false")) {
                FontPool.embeddedFontsEnabled = false;
            } else {
                FontPool.embeddedFontsEnabled = true;
            }
        } catch (Throwable t) {
            // do nothing to stick with last setting
        }

        try {
            // start the report reader thread only on Windows with .NET installed
            if (RDC.useNewParser() && isWindows() && AttributeIds.isDotNetVersionInstalled(2)) {
                // The reader runs on its own thread, so reloadConfiguration does not wait for it.
                new Thread(new ReaderCallback(), "startup report reader").start();
            }
        } catch (AccessControlException ace) {
            // Do nothing.
        }

        try {
            // setup CertificateInfoFactory only if it is not already set and signing is enabled
            setupCertificateFactory(configuration);
        } catch (Throwable t) {
            BaseUtils.printStackTrace(t);
        }

    }

    /**
     * Swallows any logging failure so the environment report cannot break the reload.
     */
    private static void logInfo(String msg) {
        try {
            BaseUtils.logInfo(msg);
        } catch (Throwable t) {
            // ignore this logging error
        }
    }

    /**
     * Returns "<Unknown>" when the property cannot be read, for example under a security manager,
     * and null when it is not set.
     */
    private static String getSystemProperty(String property) {
        try {
            return System.getProperty(property);
        } catch (Throwable t) {
            return "<Unknown>";
        }
    }

    /**
     * Removes the class loader listener if the loader is updateable and clears the listener and
     * URL list. At debug level it first logs each library URL that was loaded.
     */
    private static void clearLibraryState() {
        if (BaseUtils.classLoader instanceof UpdateableClassLoader) {
            ((UpdateableClassLoader)BaseUtils.classLoader).removeClassLoaderListener(BaseUtils.classLoaderListener);
        }
        BaseUtils.classLoaderListener = null;

        if (BaseUtils.isDebugEnabled()) {
            if (BaseUtils.urls != null) {
                if (BaseUtils.urls.size() > 0) {
                    BaseUtils.logDebug("libraries loaded by Brightline Studio :");
                }
                for (int i = 0; i < BaseUtils.urls.size(); i++) {
                    BaseUtils.logDebug("[UpdateableClassLoader] add " + BaseUtils.urls.get(i));
                }
            }
        }
        BaseUtils.urls = null;
    }

    /**
     * Does nothing unless the class loader is updateable. The default is the working directory
     * plus "/lib", found through the parent of a relative file. A configured "C:\libs" becomes
     * "C:/libs,<cwd>/lib". designerLibraries is appended with no separator added.
     */
    private static void loadLibraryPath() {
        if (!(BaseUtils.classLoader instanceof UpdateableClassLoader)) {
            return;
        }
        String libraryPath = configuration.get("libDirectory");
        File f = new File("lala");
        String defaultPath = f.getAbsoluteFile().getParentFile().getAbsolutePath();
        if (libraryPath == null || libraryPath.trim().length() == 0) {
            libraryPath = defaultPath + "/lib";
        } else {
            libraryPath = libraryPath.replace('\\', '/');
            libraryPath = libraryPath + "," + defaultPath + "/lib";
        }
        String designerpath = configuration.get("designerLibraries");
        if (designerpath != null) {
            libraryPath = libraryPath + designerpath;
        }
        if (BaseUtils.isDebugEnabled()) {
            BaseUtils.logDebug("libraries loaded from the lib-directory/-ies " + libraryPath + " :");
        }
        BaseUtils.addClassPath(libraryPath);
    }

    /**
     * The scheduler pages handler is added before any configured handler. The tokenizer also
     * returns the commas, and the length check drops them along with any one-character name. Each
     * remaining name is loaded as a class and created with its no-argument constructor; failures
     * are logged and skipped.
     */
    private static void initRequestHandlers(Configuration conf) {
        // add build in handlers for special request first!
        requestHandlers.addElement(new SchedulerPages());

        String handlers = conf.get("requesthandler");
        if (handlers == null || handlers.length() == 0) {
            return;
        }
        StringTokenizer tk = new StringTokenizer(handlers, ",", true);
        RequestHandler hand;
        while (tk.hasMoreElements()) {
            String name = tk.nextToken().trim();
            if (name.length() > 1) {
                try {
                    hand = (RequestHandler)BaseUtils.loadClass(name).newInstance();
                    requestHandlers.addElement(hand);
                    if (BaseUtils.isDebugEnabled()) {
                        BaseUtils.logDebug("RequestHandler \"" + name + "\" successfully loaded.");
                    }
                } catch (Throwable th) {
                    BaseUtils.logWarn("Loading RequestHandler \"" + name + "\" failed. Reason: " + th);
                }
            }
        }
    }

    private static void parseSchedulerAddressFilter(String addresses) {
        if (addresses == null || addresses.length() == 0) {
            schedulerIncludes = EMPTY_STRINGS;
            return;
        }
        StringList in = new StringList();
        StringList ex = new StringList();
        Vector rge = new Vector();
        StringTokenizer tk = new StringTokenizer(addresses, ",", true);
        while (tk.hasMoreElements()) {
            String name = tk.nextToken().trim();
            if (name.length() > 1) {
                if (name.charAt(0) == '-') {
                    if (name.length() > 1) {
                        ex.addElement(name.substring(1, name.length()));
                    }
                } else if (name.indexOf('-') != -1) {
                    String start = name.substring(0, name.indexOf('-'));
                    String end = name.substring(name.indexOf('-') + 1, name.length());
                    if (end.indexOf('-') == -1) {
                        rge.add(new String[] {
                            start,
                            end
                        });
                    }
                } else {
                    in.addElement(name);
                }
            }
        }
        schedulerIncludes = in.toArray();
        schedulerExcludes = ex.toArray();
        schedulerRanges = new String[rge.size()][2];
        for (int i = 0; i < schedulerRanges.length; i++) {
            schedulerRanges[i] = (String[])(String[])rge.elementAt(i);
        }
    }

    /**
     * A null or blank value returns the default, " 25 " gives 25, and "abc" logs the parse error
     * and returns the default; a null configuration ends the same way.
     */
    public static int getConfigInt(String key, int def) {
        try {
            String value = configuration.get(key);
            if (value == null) {
                return def;
            }
            value = value.trim();
            return value.length() == 0 ? def : Integer.parseInt(value);
        } catch (Throwable t) {
            BaseUtils.printStackTrace(t);
        }
        return def;
    }

    /**
     * Same rules as getConfigInt, using Long.parseLong.
     */
    static long getConfigLong(String key, long def) {
        try {
            String value = configuration.get(key);
            if (value == null) {
                return def;
            }
            value = value.trim();
            return value.length() == 0 ? def : Long.parseLong(value);
        } catch (Throwable t) {
            BaseUtils.printStackTrace(t);
        }
        return def;
    }

    /**
     * Only null or blank values return the default. Any other text is parsed by Boolean.valueOf,
     * so "yes" gives false, not the default.
     */
    public static boolean getConfigBoolean(String key, boolean def) {
        try {
            String value = configuration.get(key);
            if (value == null) {
                return def;
            }
            value = value.trim();
            return value.length() == 0 ? def : Boolean.valueOf(value).booleanValue();
        } catch (Throwable t) {
            BaseUtils.printStackTrace(t);
        }
        return def;
    }

    /**
     * Extracts the error message from a thrown throwable
     * 
     * @param e the throwable
     * @return the message or the string form of the throwable
     */
    static String getErrorMessage(Throwable e) {
        // Throwables without a message fall back to their toString text.
        String errMsg = e.getMessage();
        if (errMsg == null) {
            errMsg = String.valueOf(e);
        }
        return errMsg;
    }

    public final static ResourceBundle getResourceBundle(Locale locale) {
        // Localization is off unless reloadConfiguration has loaded a LanguageResource.
        if (resourceBundles == null)
            return null;
        if (locale == null) {
            locale = Locale.getDefault();
        }
        // Bundles are cached per locale on first use. A failed load is logged, caches nothing and
        // returns null, so the next call tries again.
        ResourceBundle b = (ResourceBundle)resourceBundles.get(locale);
        try {
            if (b == null) {
                b = ResourceBundle.getBundle(languageResource, locale, BaseUtils.classLoader);
                resourceBundles.put(locale, b);
            }
        } catch (Throwable t) {
            BaseUtils.printStackTrace(t);
        }
        return b;
    }

    /**
     * A missing key returns the key itself and a null key returns null. The bundle must not be
     * null when the key is non-null, because only MissingResourceException is caught.
     */
    public final static String getLocalizedString(ResourceBundle b, String key) {
        try {
            if (key != null) {
                String s = b.getString(key);
                return s;
            }
        } catch (MissingResourceException e) {
            // fall back to the key
        }
        return key;
    }

    /**
     * sortOrder and groupIndex are 1-based positions among the groups that have a group field.
     * With groups [with field, without, with] and sortOrder 2, the counter drops to 1, skips the
     * second group, and reaches 0 at the third. The counters are decremented in place, so a second
     * call finds them already at 0.
     */
    static void applySummaryGroups(Report rpt) {
        for (int i = 0; i < rpt.summaryFields.length; i++) {
            SummaryField summary = (SummaryField)rpt.summaryFields[i];
            if (summary != null) {
                if (summary.sortOrder > 0) {
                    for (int g = 0; g < rpt.groups.length; g++) {
                        Group group = (Group)rpt.groups[g];
                        if (group.groupField != null) {
                            if (--summary.sortOrder == 0) {
                                summary.setGroup(group);
                                break;
                            }
                        }
                    }
                }
                if (summary.groupIndex > 0) {
                    for (int g = 0; g < rpt.groups.length; g++) {
                        Group group = rpt.groups[g];
                        if (group.groupField != null) {
                            if (--summary.groupIndex == 0) {
                                summary.resetGroup = group;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives index to gridline combination
     */
    static Integer getCrossTabIndex(CrossTab tab, int row, int col) {
        // gridLineIds stores (row, col) pairs one after another, and the pair number is returned.
        // With [1,2,3,4], (3,4) returns 1. An unknown pair such as (5,6) is appended and returns
        // 2.
        if (tab.gridLineIds.size() != 0) {
            for (int i = 0; i < tab.gridLineIds.size(); i += 2) {
                if ((tab.gridLineIds.elementAt(i) == row) && (tab.gridLineIds.elementAt(i + 1) == col)) {
                    return new Integer(i / 2);
                }
            }
        }
        tab.gridLineIds.addElement(row);
        tab.gridLineIds.addElement(col);
        return new Integer((tab.gridLineIds.size() / 2) - 1);
    }

    /**
     * Builds a new formula named drilldown with type 3 from the area's drill-down formula text and
     * syntax, and installs it as the area's suppress formula. Areas without such a formula are
     * left unchanged.
     */
    static void applyDrillDownFormula(Area area, Engine component) {
        if (area.drillDownFormula == null) {
            return;
        }
        FormulaField formula = new FormulaField(component.engineState);
        formula.setFormulaText(area.drillDownFormula.getFormula());
        formula.setSyntax(area.drillDownFormula.getSyntax());
        formula.fieldName = "drilldown";
        formula.formulaType = 3;
        area.setSuppressOnDrillDownFormula(formula);
    }

    /**
     * Each output character is the XOR of 'E' with every input character up to that position, so
     * the output keeps the input's length and depends on all earlier characters. Null returns
     * null.
     */
    static String xorString(String str) {
        if (str == null)
            return null;
        char baseChar = 'E';
        char[] cA = new char[str.length()];
        for (int i = 0; i < str.length(); i++) {
            baseChar ^= str.charAt(i);
            cA[i] = baseChar;
        }
        return new String(cA);
    }

    /**
     * Dumps all properties except passwords and the license key sorted to the log
     * 
     * @param props the properties to dump
     * @param header the name of the listing
     */
    static void logProperties(Properties props, String header) {
        // Keys are padded to 33 characters so the values line up, and longer keys get no padding.
        // Lines are sorted case-insensitively on the whole text. Only the exact key password and
        // the license key are left out.
        BaseUtils.logInfo("Listing " + header);
        List logContent = new ArrayList();
        Enumeration en = props.propertyNames();
        String key;
        while (en.hasMoreElements()) {
            key = (String)en.nextElement();
            if (key.equals("password") || key.equals(ColumnNames.licenseKeyProperty)) {
                continue;
            }
            String str = props.getProperty(key);
            StringBuffer space = new StringBuffer();
            for (int i = 33 - key.length(); i > 0; i--) {
                space.append(" ");
            }
            logContent.add(key + space.toString() + "::= " + str);
        }
        String[] logSort = new String[logContent.size()];
        logContent.toArray(logSort);
        Arrays.sort(logSort, new Comparator() {
            private int compareStrings(String string1, String string2) {
                return string1.compareToIgnoreCase(string2);
            }
            public int compare(Object o1, Object o2) {
                return compareStrings((String)o1, (String)o2);
            }
        });
        for (String lScont : logSort) {
            BaseUtils.logInfo(lScont);
        }
        BaseUtils.logInfo("End of listing " + header);
    }

    /**
     * Checks the execution mode of the main engine of the given engine.
     * 
     * @param engine the engine or subengine
     * @return true if the main engine has the execution mode 0
     */
    public static boolean isDefaultExecutionMode(Engine engine) {
        // Walks up to the top engine. If isSubEngine or getParent throws, the mode of the engine
        // at hand is used.
        try {
            if (engine.isSubEngine()) {
                return isDefaultExecutionMode(engine.getParent());
            }
        } catch (ReportException e) {
            // use this engine
        }
        return engine.getExecutionMode() == 0;
    }

    /**
     * Formats a number as decimal (5), upper (6) or lower (7) roman number, or upper (8) or lower (9) letters.
     */
    public static final String formatNumber(int value, int style) {
        // Letters count in base 26 with no zero digit: 1 is A, 26 is Z, 27 is AA. For 28, (27 %
        // 26) = 1 gives B, then value becomes 27 / 26 = 1, which gives A, so the result is "AB".
        // Values of 0 or less, or an unknown style, give "".
        if (style == 5) {
            return "" + value;
        }
        String result = "";
        switch (style) {
            case 6:
                return toRoman(value);
            case 7:
                return toRoman(value).toLowerCase();
            case 8:
                for (; value > 0; value = (value - 1) / 26) {
                    result = (char)((value - 1) % 26 + 65) + result;
                }
                break;
            case 9:
                for (; value > 0; value = (value - 1) / 26) {
                    result = (char)((value - 1) % 26 + 97) + result;
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Converts a number from 1 to 4999 to a roman number, otherwise returns "0".
     */
    static final String toRoman(int value) {
        // digits holds the ones, fives and tens symbols for each decimal place. 1994 gives M, CM,
        // XC and IV, so MCMXCIV. From 4000 to 4999 a leading M is added and 1000 subtracted, so
        // 4999 gives MMMMCMXCIX. The thousands place never exceeds 3, so index 2 * pos + 1 is
        // never read past M.
        String digits = "IVXLCDM";
        String result = "";
        int divisor = 1000;
        if (value >= 1 && value <= 4999) {
            if (value > 3999) {
                result = result + digits.charAt(6);
                value -= 1000;
            }
            for (int pos = 3; pos >= 0; pos--) {
                int digit = value / divisor;
                value %= divisor;
                switch (digit) {
                    case 0:
                        break;
                    case 4:
                        result = result + digits.charAt(2 * pos) + digits.charAt(2 * pos + 1);
                        break;
                    case 5:
                        result = result + digits.charAt(2 * pos + 1);
                        break;
                    case 9:
                        result = result + digits.charAt(2 * pos) + digits.charAt(2 * pos + 2);
                        break;
                    default:
                        if (digit > 5) {
                            result = result + digits.charAt(2 * pos + 1);
                            digit -= 5;
                        }
                        for (int i = 0; i < digit; i++) {
                            result = result + digits.charAt(2 * pos);
                        }
                        break;
                }
                divisor /= 10;
            }
            return result;
        }
        return "0";
    }

    /**
     * Sets the export format, command and content type of the request.
     * 
     * @param props the request properties
     * @return false if the java viewer without the viewer property is requested
     * @throws ReportException if the export format or viewer is unknown
     */
    public static boolean applyContentType(Properties props) throws ReportException {
        // A leading dot is removed from init, so ".pdf" works like "pdf". A non-empty init becomes
        // the export format and the command, or "rfsh" when the cache is always refreshed. The
        // content type is then chosen by the format's prefix.
        String init = props.getProperty("init", "");
        if (init.startsWith(".")) {
            init = init.substring(1);
            props.put("init", init);
        }
        String format = init;
        if (init.length() > 0) {
            props.put("export_fmt", init);
            if (CacheConfig.alwaysRefresh()) {
                props.put("cmd", "rfsh");
            } else {
                props.put("cmd", init);
            }
        } else {
            format = props.getProperty("export_fmt", "");
        }
        format = format.toLowerCase();
        // Checked by prefix in this order, so "ps2" and "ps3" map to application/ps.
        if (format.startsWith("ps")) {
            props.put("content", "application/ps");
        } else if (format.startsWith("pdf")) {
            props.put("content", "application/pdf");
        } else if (format.startsWith("rtf")) {
            props.put("content", "application/msword");
        } else if (format.startsWith("xls")) {
            props.put("content", "application/vnd.ms-excel");
        } else if (format.startsWith("xml")) {
            props.put("content", "text/xml; charset=UTF-8");
        } else if (format.startsWith("txt")) {
            String encoding = props.getProperty("encoding", "");
            props.put("content", encoding.length() == 0 ? "text/plain" : "text/plain; charset=" + encoding);
        } else if (format.startsWith("csv")) {
            props.put("content", "text/x-comma-separated-values");
        } else if (format.startsWith("svg")) {
            props.put("content", "image/svg+xml");
        } else if (format.startsWith("data")) {
            props.put("content", "text/x-comma-separated-values");
        } else if (format.startsWith("jra")) {
            props.put("content", "application/jra");
        } else if (format.startsWith("jar")) {
            props.put("content", "application/java-archive");
        } else if (format.startsWith("png")) {
            props.put("content", "image/png");
        } else if (format.startsWith("gif")) {
            props.put("content", "image/gif");
        } else if (format.startsWith("jpg")) {
            props.put("content", "image/jpeg");
        } else if (format.startsWith("jpeg")) {
            props.put("content", "image/jpeg");
        } else if (format.startsWith("bmp")) {
            props.put("content", "image/bmp");
        } else {
            // A format that is not HTML and matched no prefix falls to the viewer rules. With
            // viewer java2, an empty format becomes java, and font or java pass. Any other viewer
            // throws. Without a viewer, java and empty return false, and any other format throws.
            if (!format.startsWith("htm")) {
                props.put("content", "application/crystalclear");
                String viewer = props.getProperty("viewer", "");
                if (viewer.length() > 0) {
                    if (viewer.equals("java2")) {
                        if (format.length() == 0) {
                            props.put("export_fmt", "java");
                        } else if (!format.equals("font") && !format.equals("java")) {
                            String msg = Engine.defaultMsg.getMsg("Unknown export format");
                            int msgNumber = Msg.getMsgNumber("Unknown export format");
                            throw new ReportException(msg + ": " + format, msgNumber);
                        }
                        return true;
                    }
                    String msg = Engine.defaultMsg.getMsg("Unknown viewer format");
                    int msgNumber = Msg.getMsgNumber("Unknown viewer format");
                    throw new ReportException(msg + ": " + viewer, msgNumber);
                }
                if (format.equals("java")) {
                    return false;
                }
                if (format.length() == 0) {
                    props.put("export_fmt", "java");
                    return false;
                }
                String msg = Engine.defaultMsg.getMsg("Unknown export format");
                int msgNumber = Msg.getMsgNumber("Unknown export format");
                throw new ReportException(msg + ": " + format, msgNumber);
            }
            // For HTML, init becomes the command only when no page is requested. A page ending in
            // .png is served as an image.
            String page = props.getProperty("page", "");
            if (init.length() > 0 && page.length() == 0) {
                props.put("cmd", init);
            }
            if (page.endsWith(".png")) {
                props.put("content", "image/png");
            } else {
                props.put("content", "text/html; charset=UTF-8");
            }
        }
        return true;
    }

    /**
     * Calls getReferences and tests only whether the list is empty.
     */
    public static boolean hasReference(ReferenceHolder holder, Class type, boolean firstOnly) {
        return getReferences(holder, type, firstOnly).size() > 0;
    }

    public static ArrayList getReferences(ReferenceHolder holder, Class type, boolean firstOnly) {
        ArrayList list = new ArrayList();
        if (holder != null) {
            collectReferences(list, holder, type, firstOnly);
        }
        return list;
    }

    /**
     * Only exact class matches count; subclasses do not. Nested holders are searched depth-first.
     * With firstOnly the return leaves only the current level, so outer levels keep scanning.
     */
    private static void collectReferences(ArrayList list, ReferenceHolder holder, Class type, boolean firstOnly) {
        Object[] referencedObjects = holder.getReferencedObjects();
        for (int i = 0; i < referencedObjects.length; i++) {
            if (referencedObjects[i].getClass() == type) {
                list.add(referencedObjects[i]);
                if (firstOnly) {
                    return;
                }
            }
            if (referencedObjects[i] instanceof ReferenceHolder) {
                collectReferences(list, (ReferenceHolder)referencedObjects[i], type, firstOnly);
            }
        }
    }

    /**
     * Creates new properties with the entries of both; entries of the second override the first.
     */
    static Properties mergeProperties(Properties first, Properties second) {
        // keys() lists only entries stored directly in each object, so defaults of either
        // Properties are not copied.
        Properties merged = new Properties();
        Enumeration en = first.keys();
        while (en.hasMoreElements()) {
            String key = (String)en.nextElement();
            merged.put(key, first.getProperty(key));
        }
        Enumeration en2 = second.keys();
        while (en2.hasMoreElements()) {
            String key = (String)en2.nextElement();
            merged.put(key, second.getProperty(key));
        }
        return merged;
    }

    private static boolean isCurrentConfiguration() {
        ConfigurationManager confmng = ConfigurationManager.getInstance();
        // Compares by identity, so reloadConfiguration treats only a different configuration
        // object as a change.
        return confmng.getCurrent() == configuration;
    }

    static boolean isLogData() {
        return logData;
    }

    static boolean isCheckingMode() {
        return checkingMode;
    }

    static void setCheckingMode(boolean b) {
        checkingMode = b;
    }

    static boolean isFontAutoScaling() {
        return fontAutoScaling;
    }

    static boolean isOnErrorExecuteWithoutSF() {
        return onErrorExecuteWithoutSF;
    }

    /**
     * @return Returns the useNativeFonts.
     */
    public static boolean isUseNativeFonts() {
        return useNativeFonts;
    }

    /**
     * @return Returns the useSetPageDevice.
     */
    static boolean isUseSetPageDevice() {
        return useSetPageDevice;
    }

    static boolean isUseImageCompression() {
        return useImageCompression;
    }

    /**
     * @return Returns the useClientLocale.
     */
    public static boolean isUseClientLocale() {
        return useClientLocale;
    }

    /**
     * @return the useGroupTree
     */
    public static boolean isHasGroupTree() {
        return hasGroupTree;
    }

    /**
     * @return true if compressed PDF is enabled
     */
    static boolean isCompressedPdf() {
        return compressedPdf;
    }

    /**
     * @return the queryTimeout
     */
    static int getQueryTimeout() {
        return queryTimeout;
    }

    static ObjectList getRequestHandlers() {
        return requestHandlers;
    }

    public static String getFormulaExpanderClass() {
        return formulaExpanderClass;
    }

    public static boolean isSchedulerConfigEnabled() {
        return schedulerConfigEnabled;
    }

    /**
     * Return true if running on a windows system
     * 
     * @return true if running on a windows system
     */
    public static boolean isWindows() {
        return windows;
    }

    /**
     * Checks once whether os.name contains "windows", ignoring case.
     */
    private static final boolean windows = System.getProperty("os.name", "").toLowerCase().indexOf("windows") != -1;

    /**
     * Replaces the property "report" with the resolved report URL.
     * 
     * @param props the request properties
     */
    public static void resolveReportUrl(Properties props) {
        // Each resolved URL is stored under the original report string, so later requests for the
        // same name skip the lookup. When nothing resolves, the report property is left unchanged.
        String report = props.getProperty("report");
        if (report == null) {
            return;
        }
        Object url = reportUrls.get(report);
        if (url == null) {
            url = findReportUrl(report, props.getProperty("http_server_port"));
        }
        if (url == null) {
            return;
        }
        if (BaseUtils.isDebugEnabled()) {
            BaseUtils.logDebug("Found report URL " + report + " maps to:" + url);
        }
        reportUrls.put(report, url);
        props.put("report", url.toString());
    }

    /**
     * A report with a colon after position 1 counts as already having a protocol. Its path is
     * tried as given, then decoded with the default charset, then as UTF-8. Otherwise it is tried
     * as a file URL, then against the server, then decoded against the server. A drive like "C:"
     * has its colon at 1 and so takes the second path. The last resort is the name under the
     * working directory.
     */
    static URL findReportUrl(String report, String server) {
        URL url = AttributeIds.toURL(null, report);
        if (url != null) {
            return url;
        }
        int colon = report.indexOf(':');
        if (colon > 1) {
            String protocol = report.substring(0, colon + 1);
            String path = report.substring(colon + 1);
            String decoded = ReportKeyFactory.decodeUrl(path, null);
            if (!decoded.equals(path)) {
                URL decodedUrl = AttributeIds.toURL(null, protocol + decoded);
                if (decodedUrl != null) {
                    return decodedUrl;
                }
            }
            String decodedUtf8 = ReportKeyFactory.decodeUrl(path, "UTF8");
            if (!decodedUtf8.equals(path)) {
                URL decodedUrl = AttributeIds.toURL(null, protocol + decodedUtf8);
                if (decodedUrl != null) {
                    return decodedUrl;
                }
            }
        } else {
            URL fileUrl = AttributeIds.toURL("file:", report);
            if (fileUrl != null) {
                return fileUrl;
            }
            URL serverUrl = AttributeIds.toURL(server, report);
            if (serverUrl != null) {
                return serverUrl;
            }
            String decoded = ReportKeyFactory.decodeUrl(report, null);
            if (!report.equals(decoded)) {
                URL decodedUrl = AttributeIds.toURL(server, decoded);
                if (decodedUrl != null) {
                    return decodedUrl;
                }
            }
            String decodedUtf8 = ReportKeyFactory.decodeUrl(report, "UTF8");
            if (!report.equals(decodedUtf8)) {
                URL decodedUrl = AttributeIds.toURL(server, decodedUtf8);
                if (decodedUrl != null) {
                    return decodedUrl;
                }
            }
        }
        String file = report.startsWith("file:") ? report.substring(5) : report;
        return AttributeIds.toURL(null, "file:/" + System.getProperty("user.dir") + '/' + file);
    }

    /**
     * Get the engine which is currently executed by the current Thread.
     * 
     * @return an engine that is currently executed by the current Thread or <code>null</code>, when none is executed
     */
    public static Engine getCurrentEngine() {
        // An engine is found only on a ThreadPool2 worker thread whose task is a Report; a
        // subreport (index above 0) is mapped to its parent's engine.
        Thread currentThread = Thread.currentThread();
        Engine engine = null;
        if (currentThread instanceof ThreadPool2.WorkerThread) {
            final Runnable task = ((ThreadPool2.WorkerThread)currentThread).task;
            if (task instanceof Report) {
                Report subreport = (Report)task;
                if (subreport.subreportIndex > 0) {
                    subreport = subreport.getParent();
                }
                engine = subreport.getEngine();
            }
        }
        return engine;
    }

    /**
     * @param filename the location of the properties file to import
     */
    public static void importConfiguration(String filename) {
        // The file is imported into scope 4 under the name "<imported config>", checked, and made
        // current. IOException and SecurityException are logged; other exceptions leave this
        // method.
        if (filename == null)
            return;
        ConfigurationManager confmng = ConfigurationManager.getInstance();
        URL propertyURL;
        propertyURL = BaseUtils.toURL2(filename);
        if (propertyURL != null) {
            try {
                BaseUtils.logInfo("manually importing " + filename + " and using as configuration...");
                confmng.importFromStream(4, "<imported config>", propertyURL
                    .openStream());
                Configuration cnf = confmng.get(4, "<imported config>");
                checkImportedConfiguration(cnf);
                confmng.setCurrent(cnf);
            } catch (IOException e) {
                BaseUtils.printStackTrace(e);
            } catch (SecurityException e) {
                BaseUtils.printStackTrace(e);
            }
        } else {
            BaseUtils.logWarn("could not find properties file at location given: " + filename);
        }
    }

    /**
     * The imported configuration is checked for DLLs, a table model is set up with driver options
     * 2 and scope 4, and its datasources are created.
     */
    private static void checkImportedConfiguration(Configuration cnf) {
        ConfigurationImportChecker check = new ConfigurationImportChecker(true, cnf.getScope(), cnf.getName(), cnf
            .getDescription());
        check.checkForDLLs(cnf);
        ImportTableModel requests = check.initTableModel();
        requests.setDriverOptions(2);
        requests.setScope(4);
        check.createDataSources();
    }

    static String getWhilePrintingError(FormulaField e, String what) {
        // If the evaluate time cannot be read, it is taken as 2, so the message is still returned;
        // any other evaluate time returns null.
        int evaluateType = 2;
        try {
            evaluateType = e.getEvaluateTime();
        } catch (ReportException ee) {
            // not handled here
        }
        if (evaluateType == 2) {
            return "A 'while printing' formula '" + e.getName() + "' can not be used in " + what;
        } else {
            return null;
        }
    }

    /**
     * Load and set the defined {@link ConfiguredCertificateInfoFactory} as the active {@link CertificateInfoFactory}.
     */
    private static void setupCertificateFactory(Configuration conf) {
        // loading is only needed when "sign.pdf.enabled" is true
        String enabled = conf.get("sign.pdf.enabled");

        // check installed factory
        CertificateInfoFactory factory = RDC.getCertificateFactory();

        // Only the exact lowercase string true enables signing. A factory set by other code is
        // never replaced or removed here; only a configured factory is replaced with a new one or
        // cleared.
        if ("true".equals(enabled)) {
            // install if no other is installed or a ConfiguredCertificateInfoFactory is active
            if (factory == null || factory instanceof ConfiguredCertificateInfoFactory) {
                RDC.setCertificateInfoFactory(new ConfiguredCertificateInfoFactory(conf));
            }
        } else {
            // reset factory if we have active one and no signing is enabled
            if (factory instanceof ConfiguredCertificateInfoFactory) {
                RDC.setCertificateInfoFactory(null);
            }
        }
    }

}
