package com.inet.report.util;

import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.config.ConfigValue;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.gui.swing.ConfigurationImportChecker;
import com.inet.report.config.gui.swing.ImportTableModel;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.error.HasErrorCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

/**
 * Handling of the error pages details.
 */
public class ErrorPages {

    private static boolean fileLocation;
    private static int mode = 0;

    /**
     * Error codes to skip for stacktrace building
     */
    public static final int[] errorCodes = new int[]{
        ErrorCode.ClientNotAllowedToConnect.getErrorCodeNumber(),
        ErrorCode.repositoryDisabled.getErrorCodeNumber(),
        ErrorCode.remoteInterfaceDisabled.getErrorCodeNumber(),
        ErrorCode.forbidden.getErrorCodeNumber(),
        ErrorCode.remoteInterfaceOutdatedBrowser.getErrorCodeNumber()
    };
    static {
        // The binary search in buildErrorPage depends on this sort. Any code added to errorCodes
        // stays in effect only because the array is sorted here, once, before first use.
        Arrays.sort(errorCodes);
    }



    /**
     * The value is normalized before it is stored. Empty or null becomes "startpage/", backslashes
     * become slashes, and a local directory gets a trailing slash so that resolveStartPageUrl can
     * append a path directly.
     */
    static final ConfigValue<String> startPageLocation = new ConfigValue<String>(ConfigKey.STARTPAGE_LOCATION) {

        @Override
        protected void setValue(String val) throws IllegalArgumentException {
            if (val == null || val.length() == 0) {
                val = "startpage/";
            }
            val = val.replace('\\', '/').trim();
            try {
                // A string that is not a URL, such as a plain relative path like "startpage/",
                // throws MalformedURLException. It is then treated as a file location, the same as
                // an explicit file: URL.
                fileLocation = new URL(val).getProtocol().equals("file");
            } catch (MalformedURLException e) {
                fileLocation = true;
            }
            // The slash is added only for existing local directories. A missing directory or a
            // non-file URL is stored as given, so callers must pass a path whose separator
            // matches.
            if (fileLocation && new File(val).isDirectory() && !val.endsWith("/")) {
                val += "/";
            }
            super.setValue(val);
        }

    };

    /**
     * Imports the configuration from the given location and uses it as the current configuration.
     *
     * @param thFileName the location of the configuration to import, nothing happens if null
     */
    public static void importConfiguration(String thFileName) {
        if (thFileName == null) {
            return;
        }
        ConfigurationManager cm = ConfigurationManager.getInstance();
        final URL u = BaseUtils.getURL(thFileName);
        if (u != null) {
            try {
                BaseUtils.info("manually importing " + thFileName + " and using as configuration...");
                // The scope 4 and the name "<imported config>" must match the get call below.
                // Otherwise the configuration that was just imported would not be found.
                cm.importFromStream(4, "<imported config>", u.openStream());
                Configuration conf = cm.get(4, "<imported config>");
                // The DLL and data source checks run before setCurrent, so the configuration only
                // becomes current after its data sources have been created.
                applyImportedConfiguration(conf);
                cm.setCurrent(conf);
            } catch (IOException e) {
                BaseUtils.printStackTrace(e);
            } catch (SecurityException e) {
                BaseUtils.printStackTrace(e);
            }
        } else {
            BaseUtils.warning("could not find properties file at location given: " + thFileName);
        }
    }

    /**
     * Checks the imported configuration for DLLs and creates its data sources.
     *
     * @param conf the imported configuration
     */
    private static void applyImportedConfiguration(Configuration conf) {
        // The import checker is run with fixed modes, DLL mode 2 and data source mode 4. This
        // applies the import without asking the user.
        ConfigurationImportChecker importer = new ConfigurationImportChecker(true, conf.getScope(), conf.getName(), conf.getDescription());
        importer.checkForDLLs(conf);
        ImportTableModel tm = importer.initTableModel();
        tm.applyDllMode(2);
        tm.applyDataSourceMode(4);
        importer.createDataSources();
    }

    /**
     * @return true if the start page is located in a file directory
     */
    public static boolean isFileLocation() {
        return fileLocation;
    }

    /**
     * Resolves a page relative to the start page location, as file or as resource of the servlet context.
     *
     * @param startPageLocation the location to search in, or null for the configured start page location
     * @param path the path of the page relative to the location
     * @return the URL of the page or null if it can't be found
     * @throws MalformedURLException if the path can't be converted to a URL
     */
    public static URL resolveStartPageUrl(String startPageLocation, String path) throws MalformedURLException {
        if (startPageLocation == null) {
            startPageLocation = ErrorPages.startPageLocation.get();
        }
        // The path is joined by plain concatenation. The location is expected to end with "/",
        // which is what startPageLocation.setValue guarantees for directories.
        String targetPath = startPageLocation + path;
        File file;
        // The "file:" scheme is stripped without URL decoding. For example
        // "file:/srv/sp/error.html" becomes the file "/srv/sp/error.html", and any %20 would stay
        // literal.
        if (targetPath.startsWith("file:")) {
            file = new File(targetPath.substring("file:".length()));
        } else {
            file = new File(targetPath);
        }
        boolean exists = false;
        // Some path strings can make the file check throw. That case is handled the same as a file
        // that does not exist, and the servlet context is tried next.
        try {
            exists = file.exists();
        } catch (Exception ex) {
            // ignore this is not a file
        }
        if (exists) {
            return IOFunctions.getFileURL(file);
        } else {
            ServletContext servletContext = RequestProperties.getServletContext();
            if (servletContext != null) {
                // A servlet resource path must start with "/". The path is also tried when the
                // location is relative, for example "/startpage/error.html".
                return servletContext.getResource("/" + targetPath);
            }
        }
        return null;

    }

    /**
     * @return the current error page mode
     */
    public static int getMode() {
        return mode;
    }

    /**
     * Set the error page mode.
     *
     * @param mode the mode value
     */
    public static void setMode(int mode) {
        ErrorPages.mode = mode;
    }

    /**
     * Return in JSON format a detailed error description. The file "error.json" is
     * read from the start page location or, if this fails, from the resources.<br>
     * The patterns {x} (x is a number) are replaced with:<br>
     * {0} - throwable message<br>
     * {1} - error code<br>
     * {2} - format name<br>
     * {3} - version<br>
     * {4} - Java version<br>
     * {5} - OS name and version<br>
     * {6} - error page mode<br>
     * {7} - stack trace, empty for some error codes
     *
     * @param throwable the throwable
     * @param properties some properties to replace infos in the read page
     * @return the JSON response
     */
    public static byte[] getErrorJson(Throwable throwable, Properties properties) {
        return buildErrorPage(throwable, properties, "error.json", false);
    }

    /**
     * Return in HTML format a detailed error description. The file "error.html" is
     * read from the start page location or, if this fails, from the resources.<br>
     * The patterns {x} (x is a number) are replaced with:<br>
     * {0} - throwable message<br>
     * {1} - error code<br>
     * {2} - format name<br>
     * {3} - version<br>
     * {4} - Java version<br>
     * {5} - OS name and version<br>
     * {6} - error page mode<br>
     * {7} - stack trace, empty for some error codes
     *
     * @param throwable the throwable
     * @param properties some properties to replace infos in the read page
     * @return the HTML response
     */
    public static byte[] getErrorHtml(Throwable throwable, Properties properties) {
        return buildErrorPage(throwable, properties, "error.html", true);
    }

    /**
     * Return a detailed error description. The given file is read from the start
     * page location or, if this fails, from the resources.<br>
     * The patterns {x} (x is a number) are replaced with:<br>
     * {0} - throwable message<br>
     * {1} - error code<br>
     * {2} - format name<br>
     * {3} - version<br>
     * {4} - Java version<br>
     * {5} - OS name and version<br>
     * {6} - error page mode<br>
     * {7} - stack trace, empty for some error codes
     *
     * @param throwable the throwable
     * @param properties some properties to replace infos in the read page
     * @param fileName the file name relative to the start page location or the resources
     * @param html true if the resulting content is html, false for json.
     * @return the response
     */
    public static byte[] buildErrorPage(Throwable throwable, Properties properties, String fileName, boolean html) {
        String errorString;
        try {
            InputStream is = null;
            try {
                // If the start page copy cannot be opened, for example because the URL is null and
                // the call throws an NPE, the template bundled as a class path resource is used
                // instead.
                URL url = resolveStartPageUrl(null, fileName);
                is = url.openStream();
            } catch (Throwable t) {
                BaseUtils.error(t);
                String file = fileName;
                is = BaseUtils.resourceLoader.getResourceAsStream(file);
            }
            byte[] bytes = IOFunctions.readBytes(is);
            // The stream is closed only on success. Any failure while reading drops through to the
            // outer catch, which then returns throwable.toString() as the whole page.
            is.close();
            String appName = "";
            errorString = BaseUtils.getStringUTF8(bytes);
            if (html) {
                String port = properties.getProperty("http_server_port");
                appName = properties.getProperty("application_context", appName);
                // The base tag is inserted right after the first <head>, matched
                // case-insensitively. If there is no <head>, idx stays 0 and the tag goes at the
                // very start. A null port or context is inserted as the text "null".
                Matcher m = Pattern.compile("<head>", Pattern.CASE_INSENSITIVE).matcher(errorString);
                int idx = 0;
                if (m.find()) {
                    idx = m.end();
                }
                errorString = errorString.substring(0, idx)
                        + "\n<base href='" + port + appName + "/startpage/'>\n" + errorString.substring(idx);
            }
            String[] replacements = new String[8];
            // Line breaks in the message become <BR> before escaping. In HTML output the escaper
            // then turns them into literal text.
            replacements[0] = StringFunctions.getUserFriendlyErrorMessage(throwable).replace("\n", "<BR>");
            if (throwable instanceof HasErrorCode) {
                replacements[1] = String.valueOf(((HasErrorCode) throwable).getErrorCode());
            } else {
                replacements[1] = "0";
            }
            replacements[2] = properties.getProperty("format", properties.getProperty("init", ""));
            replacements[3] = BaseUtils.getVersion();
            try {
                replacements[4] = System.getProperty("java.version", "") + "; "
                        + System.getProperty("java.vm.name", "") + "; "
                        + System.getProperty("java.vendor");
            } catch (Throwable thr) {
                replacements[4] = "";
            }
            try {
                replacements[5] = System.getProperty("os.name", "") + " " + System.getProperty("os.version", "");
            } catch (Throwable thr) {
                replacements[5] = "";
            }
            replacements[6] = String.valueOf(getMode());
            if (throwable instanceof ReportException) {
                // Codes found in the sorted errorCodes array get an empty stack trace. All other
                // throwables, including those that are not a ReportException, get a full trace.
                int pos = Arrays.binarySearch(errorCodes, ((ReportException) throwable).getErrorCode());
                if (pos >= 0) {
                    replacements[7] = "";
                } else {
                    StringWriter sw = new StringWriter();
                    throwable.printStackTrace(new PrintWriter(sw));
                    replacements[7] = sw.toString();
                }
            } else {
                StringWriter sw = new StringWriter();
                throwable.printStackTrace(new PrintWriter(sw));
                replacements[7] = sw.toString();
            }
            // Placeholders are processed in index order 0 to 7. A replacement value that itself
            // contains text like "{5}" can therefore be substituted again by a later index.
            for (int i = 0; i < replacements.length; i++) {
                int pos = 0;
                while (true) {
                    // The search restarts at pos. This skips text that has already been replaced,
                    // as long as pos is advanced past the inserted value.
                    pos = errorString.indexOf("{" + String.valueOf(i) + "}", pos);
                    if (pos < 0) {
                        break;
                    } else {
                        String replacement;
                        if (html) {
                            replacement = HtmlEscaper.escape(replacements[i]);
                        } else {
                            StringBuilder b = new StringBuilder();
                            new Json().toJson(replacements[i], b);
                            replacement = b.toString();
                        }
                        // The offset pos + 3 assumes a single-digit placeholder such as "{7}",
                        // which holds because there are only 8 replacements.
                        errorString = errorString.substring(0, pos) + replacement + errorString.substring(pos + 3);
                        // The position advances by the length of the escaped or JSON-encoded
                        // replacement, not of the raw value. For example "a<b" (3 chars) is inserted as
                        // "a&lt;b" (6 chars).
                        pos += replacement.length();
                    }
                }
            }
        } catch (Throwable e) {
            BaseUtils.printStackTrace(e);
            // Any failure while loading or filling the template reduces the whole response to the
            // throwable's toString().
            errorString = throwable.toString();
        }
        if (BaseUtils.isWarningLogEnabled()) {
            BaseUtils.warning("sending HTML error:" + throwable.toString());
        }
        return BaseUtils.getBytesUTF8(errorString);
    }

}
