package com.inet.report.util;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.error.ErrorCodeHelper;
import com.inet.error.HasErrorCode;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.config.LicenseKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Util class for i-net Clear Reports specific other tasks used by different projects.
 *
 */
public class ClearReportsUtils {

    /**
     * Static, so the one count is shared by every error page built afterwards.
     */
    private static int errorCount;

    private static ConfigValue<String> supportEmailValue;

    /**
     * Returns the support e-mail for error messages. The configured value of the
     * corresponding {@link ConfigKey} is resolved together with the current license.
     *
     * @return the support e-mail adress.
     */
    public static String getSupportEmail() {
        // Created on first use and then reused.
        if (supportEmailValue == null) {
            supportEmailValue = new ConfigValue<String>(ConfigKey.SUPPORT_EMAIL) {

                @Override
                protected void setValue(@Nullable String strValue) throws IllegalArgumentException {
                    // Every value set for the key passes through getSupportEmail together with the
                    // current license info, so the stored value is the resolved one.
                    super.setValue(CoreSystemStructureProvider.getSupportEmail(strValue,
                            LicenseKeyInfo.getCurrent().getLicenseInfo()));
                }
            };
        }
        return supportEmailValue.get();
    }

    /**
     * Imports the configuration from the given file and sets it as the current configuration.
     * @param path the path element for the optional config file as String or URL representation
     */
    public static void importConfiguration(String path) {
        // A null path does nothing. A path that cannot be turned into a URL only logs a warning.
        if (path != null) {
            final ConfigurationManager config = ConfigurationManager.getInstance();
            final URL url = IOFunctions.getURLFromString(path);
            if (url != null) {
                try {
                    BaseUtils.info("manually importing " + path + " and using as configuration...");
                    final InputStream in = url.openStream();
                    final String key = "<imported config>";
                    // The same key is used to import and then to look up the configuration that
                    // becomes current.
                    config.importFromStream(4, key, in);
                    config.setCurrent(config.get(4, key));
                } catch (IOException e) {
                    BaseUtils.printStackTrace(e);
                } catch (SecurityException e) {
                    BaseUtils.printStackTrace(e);
                }
            } else {
                BaseUtils.warning("could not find properties file at location given: " + path);
            }
        }
    }

    /**
     * Open the error resource. If the {@link PersistenceEntry} has no content yet then it is filled with the resource.
     * 
     * @param name the name of the error page.
     * @return the input stream or null
     * @throws IOException if the stream can NOT be created.
     */
    private static InputStream openErrorResource(String name) throws IOException {
        Persistence persistence = Persistence.getInstance();
        // A stored copy under "error/" takes precedence over the bundled resource, so an edited
        // template in persistence is the one that is used.
        PersistenceEntry resolve = persistence.resolve("error/" + name);
        InputStream in = resolve.getInputStream();
        if (in == null) {
            // The first stream is used up when the persistence entry is filled, so the bundled
            // resource is opened a second time for the caller.
            try (InputStream loadIn = BaseUtils.UTILS_CLASS.getResourceAsStream(name)) {
                resolve.setInputStream(loadIn);
            }
            in = BaseUtils.UTILS_CLASS.getResourceAsStream(name);
        }
        return in;
    }

    /**
     * Sets the errorcount. This is just informational if this error has happened before.
     *
     * @param errorCount the number of errors shown in the error page
     */
    public static void setErrorCount(int errorCount) {
        ClearReportsUtils.errorCount = errorCount;
    }

    /**
     * Construct JSON error content with important exception details.
     *
     * @param e the exception
     * @param properties the properties to be used
     * @return JSON text for the error, as UTF-8 bytes
     */
    public static byte[] getErrorJson(Throwable e, Properties properties) {
        return buildErrorPage(e, properties, "error.json", false);
    }

    /**
     * Construct html pages with important exception details.
     *
     * @param th the exception
     * @param props the properties to be used
     * @return HTML text for error page, as UTF-8 bytes
     */
    public static byte[] getHtmlError(Throwable th, Properties props) {
        return buildErrorPage(th, props, "error.html", true);
    }

    /**
     * Construct error pages with important exception details.
     *
     * @param e the exception
     * @param properties the properties to be used
     * @param template the resource path of the error file
     * @param html flag to indicate that the error shall be escaped as html error content
     * @return text for error page, as UTF-8 bytes
     */
    public static byte[] buildErrorPage(Throwable e, Properties properties, String template, boolean html) {
        String text;
        try {
            String portContext;
            InputStream in = openErrorResource(template);
            byte content[] = IOFunctions.readBytes(in);
            in.close();
            text = BaseUtils.getStringUTF8(content);
            if (html) {
                // Port and application context are joined as plain text to form the base href.
                portContext = properties.getProperty("http_server_port");
                portContext += properties.getProperty("application_context", "");

                //search the head tag
                Matcher m = Pattern.compile("<head>", Pattern.CASE_INSENSITIVE).matcher(text);
                // If there is no <head> tag, pos stays 0 and the base tag is put at the very start
                // of the text.
                int pos = 0;
                if (m.find()) {
                    pos = m.end();
                }
                String prefix = text.substring(0, pos);
                String suffix = text.substring(pos);
                text = prefix + "\n<base href=\"" + StringFunctions.encodeHTML(portContext) + "/startpage/\">\n" + suffix;
            }

            // Templates use the placeholders {0} to {9}. Each index must mean the same thing here
            // and in both error.html and error.json.
            String[] ch = new String[10];
            // These replaces tokens('{}') have to match the param indexes in error.html and error.json
            ch[0] = StringFunctions.encodeHTML(StringFunctions.getUserFriendlyErrorMessage(e));
            if (e instanceof HasErrorCode) {
                ch[1] = String.valueOf(((HasErrorCode) e).getErrorCode());
            } else {
                // "0" stands for an exception that has no error code.
                ch[1] = "0";
            }

            // Uses "format", falling back to "init", then to an empty string.
            ch[2] = properties.getProperty("format", properties.getProperty("init", ""));
            try {
                // Any failure to get the application description falls back to the engine version
                // and the fixed product name.
                ApplicationDescription appDescription =
                    (ApplicationDescription) ServerPluginManager.getInstance().getSingleInstance(ApplicationDescription.class);
                ch[3] = appDescription.getVersion().toString();
                ch[9] = appDescription.getApplicationName();
            } catch (Throwable e2) {
                // fall back to the engine version and the default name
                String version = BaseUtils.getVersion();
                ch[3] = version;
                ch[9] = "i-net Clear Reports";
            }

            String platform;
            try {
                String jreVers = System.getProperty("java.version", "");
                String vmName = System.getProperty("java.vm.name", "");
                String vmVendor = System.getProperty("java.vendor");
                platform = jreVers + "; " + vmName + "; " + vmVendor;
            } catch (Throwable e2) {
                platform = "";
            }
            ch[4] = platform;

            try {
                String os = System.getProperty("os.name", "") + " " + System.getProperty("os.version", "");
                ch[5] = os;
            } catch (Throwable e2) {
                ch[5] = "";
            }

            // This is the value last passed to setErrorCount. It starts at 0.
            ch[6] = String.valueOf(errorCount);

            // Hidden stack traces become an empty placeholder value.
            if (ErrorCodeHelper.isHideStackTraceToUser(e)) {
                ch[7] = "";
            } else {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                ch[7] = sw.toString();
            }

            ch[8] = getSupportEmail();

            // In HTML, every value except {0}, which is already encoded, is HTML-encoded. For
            // JSON, each value goes through Json instead.
            for (int index = 0; index < ch.length; index++) {
                String val;
                if (html) {
                    // ch[0] is already HTML encoded
                    val = index == 0 || ch[index] == null ? ch[index] : StringFunctions.encodeHTML(ch[index]);
                } else {
                    StringBuilder builder = new StringBuilder();
                    new Json().toJson(ch[index], builder);
                    val = builder.toString();
                }
                // Every occurrence of a placeholder is replaced, not only the first.
                text = text.replace("{" + index + "}", val);
            }
        } catch (Throwable t) {
            BaseUtils.printStackTrace(t);
            // Any failure while building the page sends the bare exception text, not the template.
            text = e.toString(); // very simple error text
        }
        if (BaseUtils.isWarning()) {
            BaseUtils.warning("sending HTML error: " + e.toString());
        }
        return BaseUtils.getBytesUTF8(text);
    }

}
