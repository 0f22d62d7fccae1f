package com.inet.report;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.error.HasErrorCode;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogLevel;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.logging.StaticLogger;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.viewer.DialogUtils;
import com.inet.viewer.SwingReportViewer;
import com.inet.viewer.ViewerUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A bundle of static methods to used minimize dependencies.
 */
@InternalApi
public class BaseUtils {

    /** Major version number.
     */
    public final static int VERSION_MAJOR = 19;

    /** Minor version number.
     */
    public final static int VERSION_MINOR = 2;

    /**
     * True if this is a technical build.
     */
    public final static boolean IS_TECHNICAL_BUILD = false;

    /** the version string for a the requested levels
     */
    private final static String version;
    static {
        // The system property, when set, replaces the whole computed version string. A
        // SecurityException while reading it is swallowed, and the built version is used instead.
        String version_cleanup = null;
        try {
            version_cleanup = System.getProperty("test.versionOverride");
        } catch (Throwable t) {
            // ignore
        }
        if (version_cleanup == null) {
            StringBuffer version_b = new StringBuffer();
            version_b.append(BaseUtils.VERSION_MAJOR);
            version_b.append('.');
            version_b.append(BaseUtils.VERSION_MINOR);
            version_b.append('.');
            version_b.append("1485");
            version_b.append(SwingReportViewer.getVersionSuffix());
            version_cleanup = version_b.toString();
        }
        version = version_cleanup;
    }

    /**
     * Get the version string for a the requested levels.
     *
     * @return the version string
     */
    public static String getVersion() {
        return version;
    }

    /** Logger. */
    private static Logger logger = new StaticLogger("Reporting") {
        @Override
        protected void log(LogLevel logLevel, Object message) {
            if (message instanceof Throwable) {
                ((Throwable)message).printStackTrace();
            } else if (logLevel.getValue() <= 1) {
                System.out.println(message);
            }
        }
    };

    /**
     * Create a logger and the setup of the logging.
     */
    static {
        // This must run before logLevelsConfig is created further down, so that its setValue reads
        // the level from the real logger.
        logger = LogManager.getLogger("Reporting");
        ConfigurationManager.getInstance().addConfigurationMigrator(new com.inet.logging.impl.LogConfigurationMigrator());
        // load the registered JDBC drivers
        DriverManager.getDrivers();
    }

    private final static ConfigValue<String> logLevelsConfig = new ConfigValue<String>(ConfigKey.LOG_LEVELS) {

        @Override
        protected void setValue(String v) throws IllegalArgumentException
        {
            super.setValue(v);
            ViewerUtils.setDebug(logger.getLogLevel() >= 4);
        }

    };

    /**
     * Set to this listener to get information about errors.
     */
    private static ErrorListener errorListener;

    /**
     * Create a BaseUtils to receive different information about errors.
     */
    interface ErrorListener {

        /**
         * Inform the handler about a error.
         *
         * @param errorObject receive about this error
         */
        void error(Object errorObject);

    }

    /**
     * @param listener listener that receive information about the error stream
     */
    static void setErrorListener(ErrorListener listener) {
        BaseUtils.errorListener = listener;
    }

    /**
     * Check if the level is FINEST.
     *
     * @return true if loglevel is FINEST or higher
     */
    public static boolean isParanoid() {
        return logger.isDebug();
    }

    /**
     * Check if the level is FINER.
     *
     * @return true if loglevel is FINER or higher
     */
    public static boolean isDebug() {
        return logger.isDebug();
    }

    /**
     * Check if the level is INFO.
     *
     * @return true if loglevel is INFO or higher
     */
    public static boolean isInfo() {
        return logger.isInfo();
    }

    /**
     * Check if the level is WARNING.
     *
     * @return true if loglevel is WARNING or higher
     */
    public static boolean isWarning() {
        return logger.isWarning();
    }

    /**
     * Check if the level is ERROR or Severe.
     *
     * @return true if loglevel is ERROR or higher
     */
    public static boolean isError() {
        return logger.isError();
    }

    /**
     * Fatal error in a log
     *
     * @param o the error object
     */
    public static void fatal(Object o) {
        logger.fatal(o);
    }

    /**
     * Error in a log.
     *
     * @param o the error object
     */
    public static void error(Object o) {
        // The listener is notified before logging, so it sees every error even when the log level
        // filters the message out.
        if (errorListener != null) {
            errorListener.error(o);
        }
        logger.error(o);
    }

    /**
     * Warning in a log.
     *
     * @param o the warning object
     */
    public static void warning(Object o) {
        logger.warn(o);
    }

    /**
     * Information in a log.
     *
     * @param o the info object
     */
    public static void info(Object o) {
        logger.info(o);
    }

    /**
     * Debug in a log.
     *
     * @param o a debug infos
     */
    public static void debug(Object o) {
        logger.debug(o);
    }

    /**
     * Finest log in a log.
     *
     * @param o a finest log infos
     */
    public static void paranoid(Object o) {
        debug(o);
    }

    /**
     * Check if the logstream is available.
     *
     * @return true if a logging into stream is possible
     */
    public static boolean canLog() {
        return LogManager.getLogStream() != null;
    }

    /**
     * Writes a information for the current status to the logstream.
     *
     * @param o the status information
     */
    public static void status(Object o) {
        logger.status(o);
    }

    /**
     * Print stack trace.
     *
     * @param t trace to log
     */
    public static void printStackTrace(Throwable t) {
        // Throwables whose error code is negative are only logged as warnings and are never passed
        // to the error listener.
        if (t instanceof HasErrorCode && ((HasErrorCode)t).getErrorCode() < 0) {
            logger.warn((t));
        } else {
            if (errorListener != null) {
                errorListener.error(t);
            }
            logger.error((t));
        }
    }

    /**
     * Set the log level.
     *
     * @param level the log level
     */
    public static void setLogLevel(int level) {
        logger.setLogLevel(level);
    }

    /**
     * Get the log stream.
     *
     * @return the log stream or null
     */
    public static PrintStream getLogStream() {
        return LogManager.getLogStream();
    }

    /**
     * Get the log level.
     *
     * @return the current log level
     */
    public static int getLogLevel() {
        return logger.getLogLevel();
    }

    /**
     * set the log stream.
     *
     * @param logStream the new log stream
     */
    public static void setLogStream(PrintStream logStream) {
        LogManager.setLogStream(logStream);
        // The viewer classes are optional at runtime. If they are missing, the log stream is still
        // set and only a warning is logged.
        try {
            ViewerUtils.setLogStream(logStream);
        } catch (NoClassDefFoundError e) {
            warning(ReportExceptionFactory.createReportExceptionWithCause(e, ReportErrorCode.MissingViewer));
        }
    }

    /**
     * Fills a byte array with the byte values of a string. The string should only contain characters with character
     * numbers under 127 in order to get the ASCII byte array.
     *
     * @param s the source string
     * @return the byte array
     */
    public static byte[] getBytes(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            b[i] = (byte)s.charAt(i);
        }
        return b;
    }

    /**
     * Encodes a string in UTF8.
     *
     * @param s the source string
     * @return the byte array in UTF8
     */
    public static byte[] getBytesUTF8(String s) {
        return DialogUtils.getBytesUTF8(s);
    }

    /**
     * Get the string encoded in UTF8.
     *
     * @param b the encoded string
     * @return the decoded string
     */
    public static String getStringUTF8(byte[] b) {
        if (b == null) {
            return null;
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Get the string encoded in UTF8.
     *
     * @param b the encoded string
     * @param i begin offset to decode
     * @param c length to decode
     * @return the decoded string
     */
    public static String getStringUTF8(byte[] b, int i, int c) {
        return new String(b, i, c, StandardCharsets.UTF_8);
    }

    /**
     * Cached indent.
     */
    private static final String[] indentCache = new String[] {createSpaces(0), createSpaces(1), createSpaces(2),
                                                              createSpaces(3), createSpaces(4), createSpaces(5),
                                                              createSpaces(6), createSpaces(7), createSpaces(8),
                                                              createSpaces(9), createSpaces(10)};

    /**
     * The class of these utilities.
     */
    public static final Class UTILS_CLASS = BaseUtils.class;

    /**
     * Return a indent for the <code>iLevel</code>. This means, that every hierarchical level will have a indent by a
     * double of the character space.
     *
     * @param iLevel a positive level
     * @return the indent string with 2 times the <code>iLevel</code> characters
     */
    public static String getIndent(int iLevel) {
        if (iLevel < 0 || iLevel >= indentCache.length) {
            return createSpaces(iLevel);
        }
        return indentCache[iLevel];
    }

    /**
     * @return a String with size: 2 characters per levels
     */
    private static String createSpaces(int levels) {
        char[] cs = new char[(Math.max(0, levels)) * 2];
        Arrays.fill(cs, ' ');
        return new String(cs);
    }

    /**
     * Split the String <code>s</code> into values and parse them for primary datatypes. Return all of them converted
     * objects. If s is null, return an empty list.
     *
     * @param s the comma separated values
     * @param separator the separator (comma)
     * @return objects of type Integer, Double, Boolean, Date or String
     */
    public static List<Object> getParams(String s, String separator) {
        List<Object> param = new ArrayList<Object>();
        if (s == null) {
            return param;
        }
        ArrayList<String> l = new ArrayList<String>();
        // Splitting on the double quote with limit -1 keeps empty trailing fragments, so even
        // indexes are always text outside quotes and odd indexes always text inside quotes.
        // Example: the input 1, "a,b", true gives the fragments "1, ", "a,b" and ", true".
        String[] splittedString = s.split("\"", -1);
        for (int i = 0; i < splittedString.length; i++) {
            final String strFragment = splittedString[i];
            // Unquoted text is trimmed and then split by the separator. Quoted text at odd indexes
            // is added whole, so a separator inside quotes never splits a value.
            if (i % 2 == 0) {
                String p2 = strFragment;
                // only fragments that have no quotes inside
                int start = 0;
                int end = p2.length();
                char[] toCharArray = p2.toCharArray();
                // strip leading and trailing characters up to ',' (including spaces and commas)
                while (start < end && toCharArray[start] <= ',') {
                    start++;
                }
                while (start < end && toCharArray[end - 1] <= ',') {
                    end--;
                }
                if (start > 0 || end < p2.length()) {
                    p2 = p2.substring(start, end);
                }
                if (!p2.isEmpty()) { // was skiped because of trimming
                    // The separator goes to String.split, so it is read as a regular expression
                    // and special characters in it must be escaped.
                    l.addAll(Arrays.asList(p2.split(separator)));
                }
            } else {
                l.add(strFragment);
            }
        }

        // Each value is tried as Integer, then Double, then Boolean, then Date, and falls back to
        // String. The first match wins. For example "3" becomes an Integer, "3.5" a Double, and
        // "3000000000" a Double because it overflows int. "NaN" also becomes a Double.
        for (String str : l) {
            str = str.trim();
            try {
                int i = Integer.parseInt(str);
                param.add(Integer.valueOf(i));
            } catch (NumberFormatException xe) {
                // no integer
                try {
                    Double d = Double.valueOf(Double.parseDouble(str));
                    param.add(d);
                } catch (NumberFormatException ed) {
                    // no number
                    if (str.equalsIgnoreCase("true")) {
                        param.add(Boolean.TRUE);
                    } else if (str.equalsIgnoreCase("false")) {
                        param.add(Boolean.FALSE);
                    } else if (str.startsWith("\"") && str.endsWith("\"") && str.length() > 1) {
                        // Quotes were already consumed by the split, so this branch only sees
                        // values that still start and end with a quote character.
                        param.add(str.substring(1, str.length() - 1));
                    } else {
                        try {
                            // try to parse a date
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
                            sdf.setLenient(false);
                            Date d = sdf.parse(str);
                            if (d != null) {
                                param.add(d);
                                continue;
                            }
                        } catch (Exception e) {
                            // dont log
                        }

                        param.add(str);
                    }
                }
            }
        }
        return param;
    }

    /**
     * Returns null when the store loads and a key with its certificate can be read. Otherwise it
     * returns a single human-readable error. The type, path and password are checked in that
     * order, and only the first failure is reported.
     */
    public static String validateKeyStore(String keyStoreType, String keyStorePathOrUrl, String keyStorePassword,
                                          String keyNameSetInConfig, String keyPasswordSetInConfig) {
        String error = null; // Null == all ok

        KeyStore keyStore = null;
        char[] keyStorePassArray = null;

        if (keyStoreType == null || keyStoreType.trim().length() == 0) {
            error = "key store type not defined";
        } else if (keyStorePathOrUrl != null && keyStorePathOrUrl.trim().length() != 0) {
            if (keyStorePassword == null || keyStorePassword.trim().length() == 0) {
                error = "key store password not defined";
            } else {
                keyStorePassArray = keyStorePassword.toCharArray();

                /*
                 *
                 * Get store instance
                 */
                try {
                    keyStore = KeyStore.getInstance(keyStoreType);
                } catch (KeyStoreException e) {
                    error = e.getMessage();
                }

                /* Load the key store */
                if (keyStore != null) {
                    try (InputStream inStream = IOFunctions.getURLFromString(keyStorePathOrUrl).openStream()) {
                        keyStore.load(inStream, keyStorePassArray);
                    } catch (FileNotFoundException e) {
                        error = "file " + keyStorePathOrUrl + " not found";
                    } catch (IOException e) {
                        String errorMsg = e.getMessage();
                        if (errorMsg == null) {
                            errorMsg = e.getClass().getSimpleName();
                        }
                        // An I/O error that does not mention a password is assumed to be a format
                        // problem. The file's header bytes are then used to suggest the right
                        // keystore type.
                        if (errorMsg.indexOf("password") == -1) {
                            String detectedKeyStoreType = detectKeyStoreType(keyStorePathOrUrl);
                            if (detectedKeyStoreType != null) {
                                if (!detectedKeyStoreType.equalsIgnoreCase(keyStoreType)) {
                                    error = "Incorrect keystore format. Please try to take " + detectedKeyStoreType
                                                    + " format";
                                } else {
                                    if (keyStoreType.equalsIgnoreCase("PKCS12")) {
                                        // PKCS12 messages are cut at the first colon to drop
                                        // provider detail. For example "foo: bar" becomes "foo". A
                                        // colon that is the last character is kept.
                                        int scIdx = errorMsg.indexOf(':');
                                        if (scIdx != -1 && scIdx < errorMsg.length() - 1) {
                                            errorMsg = errorMsg.substring(0, scIdx);
                                        }
                                        error = "Keystore was tampered with, or password was incorrect: " + errorMsg;
                                    } else {
                                        error = errorMsg;
                                    }
                                }
                            } else {
                                error = "Unknown format of key store";
                            }
                        } else {
                            error = errorMsg;
                        }
                    } catch (NoSuchAlgorithmException e) {
                        error = e.getMessage();
                    } catch (CertificateException e) {
                        error = e.getMessage();
                    }
                }
            }
        } else {
            error = "key store path not defined";
        }
        // The key is only checked once the store itself loaded without error. Short messages are
        // requested so that the returned text stays brief.
        if (keyStore != null) {
            if (error == null) {
                try {
                    getSignatureData(keyStore, keyStorePassword, keyNameSetInConfig, keyPasswordSetInConfig,
                                     keyStorePathOrUrl, keyStoreType, true);
                } catch (RuntimeException e) {
                    error = e.getMessage();
                } catch (Throwable e) { // In some cases it can be exception class not exported from broken provider
                    String msg = e.getLocalizedMessage();
                    if (keyStoreType.equalsIgnoreCase("PKCS12")) {
                        int scIdx = msg.indexOf(':');
                        if (scIdx != -1 && scIdx < msg.length() - 1) {
                            msg = msg.substring(0, scIdx);
                        }
                    }
                    error = "incorrect key password: " + msg;
                }
            }
        }

        return error;
    }

    /**
     * Get a SigningCredentials object from a keystore and some options/parameters.
     *
     *
     * @param keyStore the keystore
     * @param keyStorePassword the keystore password
     * @param keyNameInConfig an optional key name that should be matched. If this is {@code null} or empty the first
     *            key will be used
     * @param keyPasswordInConfig password to check the key
     * @param keyStorePath never null, used for error messages only
     * @param keyStoreType never null, used for error messages only
     * @param isShortMessage if in the error message is short or long
     * @return the SigningCredentials, not null
     * @throws RuntimeException if not a valid signature, throws a exception with message containing detailed
     *             information about the problem
     */
    @Nonnull
    public static SigningCredentials getSignatureData(@Nonnull KeyStore keyStore, @Nonnull String keyStorePassword,
                                                      @Nullable String keyNameInConfig,
                                                      @Nullable String keyPasswordInConfig,
                                                      @Nonnull String keyStorePath, @Nonnull String keyStoreType,
                                                      boolean isShortMessage) throws RuntimeException {
        PrivateKey key = null;
        Certificate certificate = null;
        Certificate[] certificateChain = null;
        String keyEntryAlias = keyNameInConfig;
        String keyEntryPasswordStr = keyPasswordInConfig;
        // An empty or missing key password falls back to the keystore password.
        if (keyEntryPasswordStr == null || keyEntryPasswordStr.length() == 0) {
            keyEntryPasswordStr = keyStorePassword;
        }

        try {
            char[] keyEntryPassword = keyEntryPasswordStr.toCharArray();
            // get the signature key
            if (keyEntryAlias != null && keyEntryAlias.length() != 0) {
                // get the concrete key
                key = (PrivateKey)keyStore.getKey(keyEntryAlias, keyEntryPassword);
            } else {
                // get the first key, we do not have name for the concrete key
                Enumeration<String> aliases = keyStore.aliases();
                while (key == null && aliases.hasMoreElements()) {
                    keyEntryAlias = aliases.nextElement();
                    key = (PrivateKey)keyStore.getKey(keyEntryAlias, keyEntryPassword);
                }
            }
        } catch (UnrecoverableKeyException e) {
            // The message blames the key password only when one was configured explicitly.
            if (keyPasswordInConfig != null && keyPasswordInConfig.length() != 0) {
                throwKeyError("Key error: key password may be wrong", e, "Key password may be wrong", isShortMessage);
            } else {
                throwKeyError("Read key from " + keyStorePath + " failed:" + e.getMessage(), e,
                              "Read key failed: " + e.getMessage(), isShortMessage);
            }
        } catch (NoSuchAlgorithmException e) {
            throwKeyError("Getting private key from " + keyStorePath
                            + " failed because the algorithm for this key is not available: " + e.getMessage(), e,
                          "Algorithm is not available: " + e.getMessage(), isShortMessage);
        } catch (KeyStoreException e) {
            throwKeyError("Cannot access keys in " + keyStorePath + ": " + e.getMessage(), e,
                          "Cannot access key " + e.getMessage(), isShortMessage);
        } catch (Throwable e) { // In some cases it can be exception class not exported from broken provider
            String msg = e.getLocalizedMessage();
            if (keyStoreType.equalsIgnoreCase("PKCS12")) {
                int scIdx = msg.indexOf(':');
                if (scIdx != -1 && scIdx < msg.length() - 1) {
                    msg = msg.substring(0, scIdx);
                }
            }
            throw new RuntimeException("Loading key error: " + msg, e);
        }

        // throwKeyError always throws, so this method never returns credentials without a key. It
        // also never returns them without a certificate.
        if (key == null) {
            if (keyNameInConfig != null && keyNameInConfig.length() != 0) {
                throwKeyError("Key error: key name may be wrong", null, "Key name may be wrong", isShortMessage);
            } else {
                throwKeyError("Key error: No key has been found in key store", null, "No key has been found",
                              isShortMessage);
            }
        } else {
            try {
                // key may be include certificate
                certificate = keyStore.getCertificate(keyEntryAlias);
                certificateChain = keyStore.getCertificateChain(keyEntryAlias);
            } catch (KeyStoreException e) {
                throwKeyError("Reading of certificate from " + keyStorePath + " failed: " + e.getMessage(), e,
                              "Reading of certificate failed: " + e.getMessage(), isShortMessage);
            }

            if (certificate == null) {
                throwKeyError("Certificate from " + keyStorePath + " is null", null,
                              "certificate is not defined", isShortMessage);
            }

            // A missing chain is tolerated; it is only noted in the debug log.
            if (certificateChain == null && isDebug()) {
                debug("Certificate chain not found");
            }
        }
        return new SigningCredentials(key, certificate, certificateChain);
    }

    /**
     * Find a keystore type by extracting bytes for the given keystore
     *
     * @param keyStorePathOrUrl path to find the corresponding keystore
     * @return type or {@code null}, not defined type
     */
    private static String detectKeyStoreType(String keyStorePathOrUrl) {
        // Only the first four bytes are read. A short read leaves the rest zero, and any failure
        // leaves the type null.
        String detectedKeystoreType = null;
        try (InputStream is = IOFunctions.getURLFromString(keyStorePathOrUrl).openStream()) {
            byte[] bIn = new byte[4];
            is.read(bIn);
            if (bIn[0] == 48 && bIn[1] == (byte)130) {
                detectedKeystoreType = "PKCS12";
            } else if (bIn[0] == -2 && bIn[1] == -19 && bIn[2] == -2 && bIn[3] == -19) {
                detectedKeystoreType = "JKS";
            } else if (bIn[0] == -50 && bIn[1] == -50 && bIn[2] == -50 && bIn[3] == -50) {
                detectedKeystoreType = "JCEKS";
            }
        } catch (Throwable th) {
            // type stays unknown
        }
        return detectedKeystoreType;
    }

    /**
     * Checks if the contents of puffer has a known signature. All known signatures are checked.
     *
     * @param puffer first few bytes of an input stream
     * @return FILE_CRYSTAL_REPORTS, FILE_XML, FILE_CLEAR_REPORTS or FILE_INVALID
     */
    public static int checkSig(byte[] puffer) {
        // An empty or missing buffer never matches any signature.
        if (puffer == null || puffer.length == 0) {
            return BaseUtils.FILE_INVALID;
        }

        // Compound File Signature: D0 CF 11 E0 A1 B1 1A E1
        if (puffer.length >= 512 && (puffer[0] == (byte)0xd0 && puffer[1] == (byte)0xcf && puffer[2] == 0x11
                && puffer[3] == (byte)0xe0 && puffer[4] == (byte)0xa1 && puffer[5] == (byte)0xb1 && puffer[6] == 0x1a
                && puffer[7] == (byte)0xe1)) {
            return BaseUtils.FILE_CRYSTAL_REPORTS;
        }

        if (puffer.length > 2 && puffer[0] == (byte)0x50 && puffer[1] == (byte)0x4b) {
            return BaseUtils.FILE_XML;
        }

        // skip to the first '<'
        int i = 0;
        // The buffer is known not to be empty here, so reading index 0 before the bounds check is
        // within range.
        while ((puffer[i] & 0xff) != 0x3c) {
            i++;
            if (i >= puffer.length) {
                return BaseUtils.FILE_INVALID;
            }
        }
        // OR-ing with 32 lowercases ASCII letters, so the XML declaration matches regardless of
        // case. More than 60 bytes must follow the '<'.
        if (puffer.length > i + 60 && puffer[i] == (byte)0x3c && puffer[i + 1] == (byte)0x3f // '<?'
                && (puffer[i + 2] | 32) == (byte)0x78 // 'X'
                && (puffer[i + 3] | 32) == (byte)0x6d // 'M'
                && (puffer[i + 4] | 32) == (byte)0x6c // 'L'
        ) {
            // found xml header. scan for the first tag and check whether its name starts with 'inet'
            byte[] inputStr = new byte[] {'i', 'n', 'e', 't'};

            i += 4;
            // Declarations, comments and processing instructions (tags starting with '&', '?', '%'
            // or '!') are skipped to reach the first element tag.
            do {
                i++;
                if (i + 1 >= puffer.length) {
                    return BaseUtils.FILE_INVALID;
                }
            } while (puffer[i] != 0x3c || puffer[i + 1] == '&' || puffer[i + 1] == '?' || puffer[i + 1] == '%'
                    || puffer[i + 1] == '!');
            if (i + 6 >= puffer.length) {
                return BaseUtils.FILE_INVALID;
            } else {
                if (puffer[i + 1] == inputStr[0] && puffer[i + 2] == inputStr[1] && puffer[i + 3] == inputStr[2]
                        && puffer[i + 4] == inputStr[3]) {
                    return BaseUtils.FILE_CLEAR_REPORTS;
                }
            }
            return BaseUtils.FILE_INVALID;
        }
        return BaseUtils.FILE_INVALID;
    }

    public static int checkSig(InputStream in) throws IOException {
        int readed = 0;
        byte[] puffer = new byte[512];
        // The loop repeats because a single read may return fewer bytes than requested. It stops
        // at end of stream with the remaining bytes left zero.
        while (readed < puffer.length) {
            int puff = in.read(puffer, readed, puffer.length - readed);
            if (puff < 0) {
                break;
            }
            readed += puff;
        }
        return checkSig(puffer);
    }

    /*
     * The constants for checkSig()
     */
    public static final int FILE_INVALID = 0;
    public static final int FILE_CRYSTAL_REPORTS = 1;
    public static final int FILE_CLEAR_REPORTS = 2;
    public static final int FILE_XML = 4;
    /**
     * Signaling a directory.
     */
    public static final int FILE_DIRECTORY = 5;

    /**
     * Dump memory consumption to the log.
     *
     * @param point a signalisation point
     */
    public static void debugMemory(String point) {
        if (isParanoid()) {
            Runtime rt = Runtime.getRuntime();
            long total = rt.totalMemory();
            long free = rt.freeMemory();
            long max = rt.maxMemory();
            // Integer division rounds each value down to whole MB. For example 1,610,612,736 bytes
            // gives 1536.
            total /= 1024L * 1024L;
            free /= 1024L * 1024L;
            max /= 1024L * 1024L;
            paranoid("Memory at \"" + point + "\": max=" + max + " MB\ttotal=" + total + " MB\tfree=" + free
                    + " MB\tused=" + (total - free) + " MB");
        }
    }

    /**
     * This always throws. The short form drops the cause so that only the brief text reaches the
     * user.
     */
    private static void throwKeyError(String msg, @Nullable Exception e, String msgShort, boolean isShortMessage) {
        if (isShortMessage) {
            throw new RuntimeException(msgShort);
        } else {
            throw new RuntimeException(msg, e);
        }
    }

}
