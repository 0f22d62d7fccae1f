package com.inet.report;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogLevel;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.logging.StaticLogger;
import com.inet.logging.impl.LogLevelMigrator;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.config.ConfigKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.util.BaseLocator;
import com.inet.error.HasErrorCode;
import com.inet.viewer.SwingReportViewer;
import com.inet.viewer.SwingViewerUtils;
import com.inet.viewer.ViewerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URL;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

public class BaseUtils {

    public static final int VERSION_MAJOR = 14;

    public static final int VERSION_MINOR = 1;

    private static final String VERSION;

    static {
        String versionPatch = null;
        try {
            versionPatch = System.getProperty("test.versionOverride");
        } catch (Throwable t) {
            // ignore
        }
        if (versionPatch == null) {
            StringBuffer build = new StringBuffer();
            build.append(VERSION_MAJOR);
            build.append(".");
            build.append(VERSION_MINOR);
            build.append(".");
            build.append("146");
            build.append(SwingReportViewer.getVersionSuffix());
            versionPatch = build.toString();
        }
        VERSION = versionPatch;
    }

    public static final boolean IS_TECHNICAL_BUILD = false;

    /**
     * @return A string describing the version of this build in the format <major>.<minor>.<patch>.
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * If the reporting engine is running as a standalone server.
     */
    public static boolean IS_STANDALONE_SERVER = false;

    /**
     * A parser factory for unit test.
     */
    public static SAXParserFactory parserFactoryTestInstance = null;

    private static Logger logger = new StaticLogger("Reporting") {
        /**
         * {@inheritDoc}
         */
        protected void log(LogLevel level, Object message) {
            if (message instanceof Throwable) {
                ((Throwable)message).printStackTrace();
            } else {
                if (level.getValue() <= 1) {
                    System.out.println(message);
                }
            }
        }

    };

    static {
        logger = LogManager.getLogger("Reporting");
        ConfigurationManager.getInstance().addConfigurationMigrator(new LogLevelMigrator());
        DriverManager.getDrivers(); // init driver Manager
    }

    static void setLoggingListener(LoggingListener listener) {
        loggingListener = listener;
    }

    /**
     * {@link ConfigValue} for log level definition
     */
    private static final ConfigValue<String> LOG_LEVELS = new ConfigValue<String>(ConfigKey.LOG_LEVELS) {

        @Override
        protected void setValue(String logLevel) throws IllegalArgumentException {
            // store in super class
            super.setValue(logLevel);
            // set debug for viewer
            ViewerUtils.setDebug(logger.getLogLevel() >= 4);
        }

    };

    /**
     * Listener which is notified about logged errors
     */
    private static LoggingListener loggingListener;

    private static byte[] unhex(String pass) {
        byte[] data = new byte[pass.length() / 2];
        for (int i = 0; i < data.length; i++) {
            String hex = pass.substring(2 * i, 2 * i + 2);
            data[i] = (byte)Integer.parseInt(hex, 16);
        }
        return data;
    }

    /**
     * throw a report exception with a simple error message or a more complex error message depending
     * on the shortMessage flag
     * 
     * @param longTextError must be used if shortMessage == false
     * @param exc must be used if shortMessage == false
     * @param shortTextError must be used if shortMessage == true
     * @param shortMessage
     */
    private static void throwException(String longTextError, @Nullable Exception exc, String shortTextError, boolean shortMessage) {
        if (shortMessage) {
            throw new RuntimeException(shortTextError);
        }

        throw new RuntimeException(longTextError, exc);
    }

    /*****************************************************************************************************************/
    /******************************** Log functions ******************************************************************/
    /*****************************************************************************************************************/

    /**
     * @return boolean true if logging mode is paranoid
     */
    public static boolean isParanoid() {
        return logger.isDebug();
    }

    /**
     * @return boolean true if logging mode is debug
     */
    public static boolean isDebug() {
        return logger.isDebug();
    }

    /**
     * @return boolean true if logging mode is info
     */
    public static boolean isInfo() {
        return logger.isInfo();
    }

    /**
     * @return boolean true if logging mode is warning
     */
    public static boolean isWarning() {
        return logger.isWarning();
    }

    /**
     * Returns the class loader that loads the classes and resources of the plugins, see {@link LoaderUtils#getUpdateableClassLoader()}.
     *
     * @return the class loader
     */
    public static ClassLoader getUpdateableClassLoader() {
        return LoaderUtils.getUpdateableClassLoader();
    }

    /**
     * @return boolean true if logging mode is error
     */
    public static boolean isError() {
        return logger.isError();
    }

    /**
     * Logs the fatal-level message to log. This message is used to describe the error by description given in the
     * parameter.
     * 
     * @param expl the message that describes error
     */
    public static void fatal(String expl) {
        logger.fatal(expl);
    }

    public static void error(Object message) {
        if (loggingListener != null) {
            loggingListener.error(message);
        }
        logger.error(message);
    }

    /**
     * Logs the warning-level message to log. This message is used to describe the error by description
     * given in the parameter.
     *
     * @param message the message that describes warning
     */
    public static void warning(Object message) {
        logger.warn(message);
    }

    /**
     * Logs the info-level message to log. This message is used to describe the error by description
     * given in the parameter.
     *
     * @param message the message that describes info
     */
    public static void info(Object message) {
        logger.info(message);
    }

    /**
     * Logs the debug-level message to log. This message is used to describe the error by description
     * given in the parameter.
     * 
     * @param message the message that describes debug
     */
    public static void debug(Object message) {
        logger.debug(message);
    }

    /**
     * Logs the paranoid-level message to log. This message is used to describe the error by description
     * given in the parameter. Because of performance, paranoid result should be used on rarely.
     * 
     * @param message the message that describes paranoid
     */
    public static void paranoid(Object message) {
        debug(message);
    }

    public static boolean canLog() {
        return LogManager.getLogStream() != null;
    }

    public static void status(Object message) {
        logger.status(message);
    }

    public static void printStackTrace(Throwable exception) {
        if (exception instanceof HasErrorCode && ((HasErrorCode)exception).getErrorCode() < 0) {
            // warnings are described normally
            logger.warn(exception);
        } else {
            if (loggingListener != null) {
                loggingListener.error(exception);
            }
            logger.error(exception);
        }
    }

    /**
     * set log level of the logger
     *
     * @param logLevel log level
     */
    public static void setLogLevel(int logLevel) {
        logger.setLogLevel(logLevel);
    }

    /**
     * Returns the current log stream.
     *
     * @return the log stream
     */
    public static PrintStream getLogStream() {
        return LogManager.getLogStream();
    }

    public static int getLogLevel() {
        return logger.getLogLevel();
    }

    /**
     * sets the stream.
     *
     * @param logStream
     */
    public static void setLogStream(final PrintStream logStream) {
        LogManager.setLogStream(logStream);
        try {
            ViewerUtils.setLogStream(logStream);
        } catch (NoClassDefFoundError ex) {
            warning(ReportExceptionFactory.createReportExceptionWithCause(ex, ErrorCode.MissingViewer));
        }
    }

    public static final Class UTILS_CLASS = BaseUtils.class;

    public static byte[] getBytes(String s) {
        byte[] ret = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            ret[i] = (byte)s.charAt(i);
        }
        return ret;
    }

    /**
     * Encodes a string to bytes in the UTF-8 format.
     * 
     * @param str the string to convert. Must not be null.
     * @return the {@link String} converted as byte array using UTF-8 charset
     */
    public static byte[] getBytesUTF8(String str) {
        return SwingViewerUtils.getBytesUTF8(str);
    }

    /**
     * Encodes byte array to String in the UTF-8 format.
     * 
     * @param bytes the byte array to convert. It is allowed to be null or empty.
     * @return the {@link String} converted from byte array using UTF-8 charset
     */
    public static String getStringUTF8(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StringFunctions.UTF8);
    }

    /**
     * create String from byte array of given range. The bytes are expected to be in UTF-8.
     *
     * @param bytes array of bytes
     * @param offset offset to given bytes
     * @param length length of range
     * @return String from given bytes
     */
    public static String getStringUTF8(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StringFunctions.UTF8);
    }

    /**
     * Method for weak encryption of a text.
     *
     * @param pass
     * @return coded text
     */
    public static String encrypt(String pass) {
        return SwingViewerUtils.encrypt(pass);
    }

    private static final String ENCRYPT_XOR = "00"; // not secure!

    /**
     * Undo encryption and return normal text.
     *
     * @param pass weak encrypted text
     * @return decrypted text
     */
    public static String decrypt(String pass) {
        if (pass == null) {
            return "";
        }
        if (pass.startsWith(ENCRYPT_XOR)) {
            // special handling
            int i = ENCRYPT_XOR.length();
            byte[] xor = unhex(pass.substring(i, i + KEY_LENGTH * 2));
            i += KEY_LENGTH * 2;
            byte[] data = unhex(pass.substring(i));
            byte x = 0;
            for (i = 0; i < data.length; i++) {
                x = data[i] = (byte)(data[i] ^ x ^ xor[i % (KEY_LENGTH - 1)]);
            }
            int len = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8);
            try {
                return new String(data, 2, len, "UTF8");
            } catch (UnsupportedEncodingException ex) {
                return new String(data, 2, len);
            }
        }
        return pass;
    }

    private static final int KEY_LENGTH = 16;

    private static final String[] INDENTS =
            new String[] { manuallyCreateIndent(0), manuallyCreateIndent(1), manuallyCreateIndent(2),
            manuallyCreateIndent(3), manuallyCreateIndent(4), manuallyCreateIndent(5), manuallyCreateIndent(6),
            manuallyCreateIndent(7), manuallyCreateIndent(8), manuallyCreateIndent(9), manuallyCreateIndent(10), };

    public static String getIndent(int indent) {
        if (0 <= indent && indent < INDENTS.length) {
            return INDENTS[indent];
        }
        return manuallyCreateIndent(indent);
    }

    private static String manuallyCreateIndent(int indent) {
        char[] chars = new char[Math.max(0, indent) * 2];
        Arrays.fill(chars, ' ');
        return new String(chars);
    }

    /**
     * Returns the library locations configured in report engine as one string. It is built from these sources:
     * <ol>
     * <li>Path defined in configuration with the library directory key.
     * <li>Path defined in <code>clearreports.lib</code> property, by default the lib folder of the base directory.
     * <li>Path defined in configuration with <code>designerLibraries</code> key.
     * </ol>
     * 
     * @return the library locations configured in report engine
     */
    @Nonnull
    public static String getLibDirectories() {
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        String lib = config.get(ConfigKey.LIB_DIRECTORY.getKey());
        ResourceFile baseDirectory = BaseLocator.getBaseDirectory();
        String base = baseDirectory instanceof FileResourceFile ? baseDirectory + "/lib" : "";
        try {
            base = System.getProperty("clearreports.lib", base);
        } catch (SecurityException ex) {
            // nothing
        }
        if (lib != null && lib.trim().length() != 0) {
            lib = lib.replace('\\', '/');
            if (base.length() > 0) {
                lib = lib + ',' + base;
            }
        } else {
            lib = base;
        }

        String designerLibraries = config.get("designerLibraries");
        if (designerLibraries != null) {
            lib = lib + ',' + designerLibraries;
        }
        return lib;
    }

    /**
     * Takes a string and returns an ArrayList of objects.
     *
     * the split parameter is used as regex.
     *
     * @param params input string
     * @param split split for field in string
     * @return ArrayList
     */
    public static List<Object> getParams(String params, String split) {
        List<Object> ret = new ArrayList<Object>();
        if (params == null) {
            return ret;
        }
        ArrayList<String> param = new ArrayList<String>();
        String[] expl = params.split("\"", -1);
        for (int i = 0; i < expl.length; i++) {
            String p = expl[i];
            if (i % 2 == 0) {

                //cut out leading and trailing whitespace and separators
                int maxindex = p.length();
                int minindex = 0;
                int offset = 0;
                char[] charArray = p.toCharArray();

                while (minindex < maxindex && charArray[offset + minindex] <= ',') {
                    ++minindex;
                }

                while (minindex < maxindex && charArray[offset + maxindex - 1] <= ',') {
                    --maxindex;
                }

                p = ((minindex > 0) || (maxindex < p.length())) ? p.substring(minindex, maxindex) : p;

                if (!p.isEmpty()) {
                    param.addAll(Arrays.asList(p.split(split)));
                }
            } else {
                param.add(p); // quoted text
            }
        }
        Iterator<String> iter = param.iterator();
        while (iter.hasNext()) {
            String p = iter.next().trim();
            try {
                ret.add(Integer.valueOf(Integer.parseInt(p))); // integer
                continue;
            } catch (NumberFormatException ex) {
                // nothing
            }

            try {
                ret.add(Double.valueOf(Double.parseDouble(p))); // double
                continue;
            } catch (NumberFormatException ex) {
                // nothing
            }
            if (p.equalsIgnoreCase("true")) { // boolean
                ret.add(Boolean.TRUE);
                continue;
            } else if (p.equalsIgnoreCase("false")) {
                ret.add(Boolean.FALSE);
                continue;
            }
            if (p.startsWith("\"") && p.endsWith("\"") && p.length() > 1) {
                ret.add(p.substring(1, p.length() - 1));
                continue;
            }
            Date d;

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
                sdf.setLenient(false);
                d = sdf.parse(p);
                if (d != null) {
                    ret.add(d);
                    continue;
                }
            } catch (Exception e) {
                // nothing
            }
            ret.add(p); //String
        }
        return ret;
    }

    /**
     * Validates a KeyStore. In the most cases this is done to make sure that the given key store can be used for digital
     * signatures.
     * 
     * @param pkcsType the Type of the keystore. Example: PKCS12
     * @param pkcsFile the Keystore path.
     * @param pkcsPass the Keystore password.
     * @param pkcsAlias the Alias name of the key in the store. May be null.
     * @param pkcsKeyPass the Key password. May be null.
     * @return null if the keystore has been validated correctly. Otherwise the error message is returned.
     */
    public static String validateKeyStore(String pkcsType, String pkcsFile, String pkcsPass, String pkcsAlias, String pkcsKeyPass) {
        String message = null;
        KeyStore ks = null;
        if (pkcsType == null || pkcsType.trim().length() == 0) {
            message = "key store type not defined";
        } else if (pkcsFile == null || pkcsFile.trim().length() == 0) {
            message = "key store path not defined";
        } else if (pkcsPass == null || pkcsPass.trim().length() == 0) {
            message = "key store password not defined";
        } else {
            char[] password = pkcsPass.toCharArray();
            try {
                ks = KeyStore.getInstance(pkcsType);
            } catch (KeyStoreException e) {
                message = e.getMessage();
            }
            if (ks != null) {
                try (FileInputStream in = new FileInputStream(pkcsFile)) {
                    ks.load(in, password);
                } catch (FileNotFoundException e) {
                    message = "file " + pkcsFile + " not found";
                } catch (IOException e) {
                    message = e.getMessage();
                    if (message.indexOf("password") == -1) {
                        String probableType = getProbableFormat(pkcsFile);
                        if (probableType != null) {
                            if (!probableType.equalsIgnoreCase(pkcsType)) {
                                message = "Incorrect keystore format. Please try to take " + probableType + " format";
                            } else if (pkcsType.equalsIgnoreCase("PKCS12")) {
                                int colon = message.indexOf(':');
                                if (colon != -1 && colon < message.length() - 1) {
                                    message = message.substring(0, colon);
                                }
                                message = "Keystore was tampered with, or password was incorrect: " + message;
                            }
                        } else {
                            message = "Unknown format of key store";
                        }
                    }
                } catch (NoSuchAlgorithmException e) {
                    message = e.getMessage();
                } catch (CertificateException e) {
                    message = e.getMessage();
                }
            }
        }
        if (ks != null && message == null) {
            try {
                getSignatureData(ks, pkcsPass, pkcsAlias, pkcsKeyPass, pkcsFile, pkcsType, true);
            } catch (RuntimeException ex) {
                message = ex.getMessage();
            } catch (Throwable e) {
                message = e.getLocalizedMessage();
                if (pkcsType.equalsIgnoreCase("PKCS12")) {
                    int colon = message.indexOf(':');
                    if (colon != -1 && colon < message.length() - 1) {
                        message = message.substring(0, colon);
                    }
                }
                message = "incorrect key password: " + message;
            }
        }
        return message;
    }

    /**
     * 
     * @param ks the default keystore
     * @param pkcsPass password of keystore
     * @param pkcsAlias optional alias
     * @param pkcsKeyPass optional key password if different from pkcsPass
     * @param pkcsFile file of keystore
     * @param pkcsType type of keystore
     * @param shortMessage if <code>true</code> short exception messages are used, that can be shown to user
     * @return {@link SignatureData}
     * @throws RuntimeException if there is an unexpected exception
     */
    @Nonnull
    public static SignatureData getSignatureData(@Nonnull KeyStore ks, @Nonnull String pkcsPass, @Nullable String pkcsAlias,
            @Nullable String pkcsKeyPass, @Nonnull String pkcsFile, @Nonnull String pkcsType, boolean shortMessage)
                throws RuntimeException {
        PrivateKey key = null;
        Certificate certificate = null;
        Certificate[] chain = null;
        String pkcsKeyAlias = pkcsAlias;
        String keyPass = pkcsKeyPass;
        if (keyPass == null || keyPass.length() == 0) {
            keyPass = pkcsPass;
        }
        try {
            char[] pwd = keyPass.toCharArray();
            if (pkcsKeyAlias == null || pkcsKeyAlias.length() == 0) {
                for (Enumeration<String> aliases = ks.aliases(); key == null && aliases.hasMoreElements();) {
                    pkcsKeyAlias = aliases.nextElement();
                    key = (PrivateKey)ks.getKey(pkcsKeyAlias, pwd);
                }
            } else {
                key = (PrivateKey)ks.getKey(pkcsKeyAlias, pwd);
            }
        } catch (UnrecoverableKeyException e) {
            if (pkcsKeyPass == null || pkcsKeyPass.length() == 0) {
                throwException("Read key from " + pkcsFile + " failed:" + e.getMessage(), e, "Read key failed: "
                        + e.getMessage(), shortMessage);
            } else {
                throwException("Key error: key password may be wrong", e, "Key password may be wrong", shortMessage);
            }
        } catch (NoSuchAlgorithmException e) {
            throwException("Getting private key from " + pkcsFile + " failed because the algorithm for this key is not available: "
                    + e.getMessage(), e, "Algorithm is not available: " + e.getMessage(), shortMessage);
        } catch (KeyStoreException e) {
            throwException("Cannot access keys in " + pkcsFile + ": " + e.getMessage(), e,
                    "Cannot access key " + e.getMessage(), shortMessage);
        } catch (Throwable e) {
            String message = e.getLocalizedMessage();
            if (pkcsType.equalsIgnoreCase("PKCS12")) {
                int colon = message.indexOf(':');
                if (colon != -1 && colon < message.length() - 1) {
                    message = message.substring(0, colon);
                }
            }
            throw new RuntimeException("Loading key error: " + message, e);
        }
        if (key == null) {
            if (pkcsAlias == null || pkcsAlias.length() == 0) {
                throwException("Key error: No key has been found in key store", null, "No key has been found", shortMessage);
            } else {
                throwException("Key error: key name may be wrong", null, "Key name may be wrong", shortMessage);
            }
        }
        try {
            certificate = ks.getCertificate(pkcsKeyAlias);
            chain = ks.getCertificateChain(pkcsKeyAlias);
        } catch (KeyStoreException e) {
            throwException("Reading of certificate from " + pkcsFile + " failed: " + e.getMessage(), e,
                    "Reading of certificate failed: " + e.getMessage(), shortMessage);
        }
        if (certificate == null) {
            throwException("Certificate from " + pkcsFile + " is null", null, "certificate is not defined", shortMessage);
        }
        if (chain == null && isDebug()) {
            debug("Certificate chain not found");
        }
        return new SignatureData(key, certificate, chain);
    }

    private static String getProbableFormat(String pkcsFile) {
        String probableType = null;
        try (FileInputStream fin = new FileInputStream(pkcsFile)) {
            byte[] header = new byte[4];
            fin.read(header);
            if (header[0] == 0x30 && header[1] == (byte)0x82) {
                probableType = "PKCS12";
            } else if (header[0] == (byte)0xFE && header[1] == (byte)0xED && header[2] == (byte)0xFE && header[3] == (byte)0xED) {
                probableType = "JKS";
            } else if (header[0] == (byte)0xCE && header[1] == (byte)0xCE && header[2] == (byte)0xCE && header[3] == (byte)0xCE) {
                probableType = "JCEKS";
            }
        } catch (Throwable e) {
            // nothing
        }
        return probableType;
    }

    /**
     * Method getURL.
     * 
     * @param location to get the URL
     * @return URL URL
     */
    public static URL getURL(String location) {
        URL url = null;
        // first check for regular url
        try {
            url = new URL(location);
        } catch (MalformedURLException ex) {
            // ignore
        }
        // check for file uri
        if (url == null) {
            try {
                url = new File(location).toURI().toURL();
            } catch (MalformedURLException ex) {
                // ignore
            }
        }

        return url;
    }

    /**
     * The method creates the URLs that are stored in the clearreports.lib properties.
     *
     * @param libs a String with all the locations of the directories used for the jdbc drivers
     * @return the URLs of the stored jars
     */
    public static List<URL> getLibDirectoryJars(String libs) {
        if (libs == null) {
            libs = "";
        }
        HashSet<String> libSet = new HashSet<String>();
        String[] list = libs.split(",");
        for (String lib : list) {
            lib = lib.trim();
            if (lib.length() > 1) {
                libSet.add(lib);
            }
        }
        List<URL> urls = new ArrayList<URL>();
        for (String lib : libSet) {
            if (lib.endsWith(".jar") || lib.endsWith(".zip") || lib.endsWith(".dll") || lib.endsWith(".exe")) {
                try {
                    urls.add(new URL(lib));
                    continue;
                } catch (MalformedURLException e) {
                    // not a URL, try it as a file path
                    if (new File(lib).isFile()) {
                        urls.add(getURL(lib));
                        continue;
                    }
                }
            }

            File f = new File(lib);
            if (f.exists() && f.isDirectory()) {
                addTree(urls, f);
            } else if (isDebug()) {
                debug("file or directory at location " + lib + " not found.");
            }
        }
        return urls;
    }

    private static void addTree(List<URL> jars, File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            if (isDebug()) {
                debug("scan: " + dir);
            }
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.isFile()) {
                    String name = file.getName().toLowerCase();
                    if (name.endsWith(".jar") || name.endsWith(".zip") || name.endsWith(".dll") || name.endsWith(".exe")) {
                        try {
                            jars.add(file.toURI().toURL());
                        } catch (MalformedURLException ex) {
                            // ignore
                        }
                    }
                } else {
                    addTree(jars, file);
                }
            }
        }
    }

    public static SAXParserFactory newSaxParserFactory() {
        if (parserFactoryTestInstance != null) {
            return parserFactoryTestInstance;
        }
        try {
            //if request fails it is harmless to try direct access to a sun internal class
            return (SAXParserFactory)LoaderUtils.classForName("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl")
                    .newInstance();
        } catch (Exception e) {
            // class not exists
            BaseUtils.info("SAXParserFactory: " + e.getMessage());
            //default factory
            return SAXParserFactory.newInstance();
        }
    }

    public static DocumentBuilderFactory newDocumentBuilderFactory() {
        try {
            //if request fails it is harmless to try direct access to a sun internal class
            return (DocumentBuilderFactory)LoaderUtils.classForName("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl")
                    .newInstance();
        } catch (Exception e) {
            // class not exists
            BaseUtils.info("DocumentBuilderFactory: " + e.getMessage());
            //default factory
            return DocumentBuilderFactory.newInstance();
        }
    }

    /**
     * checks if the default factory implementation is is used and not a custom factory which has been added as system
     * library. Using a custom factory can cause trouble with xml file input.
     * 
     * @param feature the feature which requires this factory
     */
    public static void checkForBuildInDocumentBuilderFactory(String feature) {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        if (!dbFactory.getClass().getName().startsWith("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactory")) {
            BaseUtils.warning("You are using the DocumentBuilderFactory '" + dbFactory.getClass().getName()
                    + "' which is not the default factory. " + "This may cause problem using the " + feature + ".");
        }
    }

    public static final int FILE_INVALID = 0;

    public static final int FILE_CRYSTAL_REPORTS = 1;

    public static final int FILE_CLEAR_REPORTS = 2;

    public static final int FILE_XML = 4;

    public static final int FILE_DIRECTORY = 5;

    /**
     * check the signature of the content.
     * 
     * @param bytes the start of the content
     * @return the type constant.
     */
    public static int checkSig(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return 0;
        } else if (bytes.length >= 512 && bytes[0] == (byte)0xd0 && bytes[1] == (byte)0xcf && bytes[2] == (byte)0x11
                && bytes[3] == (byte)0xe0 && bytes[4] == (byte)0xa1 && bytes[5] == (byte)0xb1 && bytes[6] == (byte)0x1a
                && bytes[7] == (byte)0xe1) {
            return FILE_CRYSTAL_REPORTS;
        } else if (bytes.length > 2 && bytes[0] == 'P' && bytes[1] == 'K') {
            // check for zip.
            // always used in docx, xlsx, ...
            return FILE_XML;
        } else {
            // skip to the first tag
            int i;
            for (i = 0;; i++) {
                if (i >= bytes.length) {
                    return FILE_INVALID;
                }
                if ((bytes[i] & 0xFF) == '<') {
                    break;
                }
            }
            if (bytes.length > i + 60 && bytes[i] == '<' && bytes[i + 1] == '?' && (bytes[i + 2] | 32) == 'x'
                    && (bytes[i + 3] | 32) == 'm' && (bytes[i + 4] | 32) == 'l') {
                i += 4;
                // find the root element
                for (;;) {
                    if (++i + 1 >= bytes.length) {
                        return FILE_INVALID;
                    }
                    if (bytes[i] != '<') {
                        continue;
                    }
                    // skip entities, processing instructions and declarations
                    if (bytes[i + 1] == '&' || bytes[i + 1] == '?' || bytes[i + 1] == '%' || bytes[i + 1] == '!') {
                        continue;
                    }
                    break;
                }
                if (i + 6 < bytes.length) {
                    if (bytes[i + 1] == 'i' && bytes[i + 2] == 'n' && bytes[i + 3] == 'e' && bytes[i + 4] == 't') {
                        return FILE_CLEAR_REPORTS;
                    } else {
                        return FILE_INVALID;
                    }
                }
            }
            return FILE_INVALID;
        }
    }

    /**
     * check the signature of the stream.
     * 
     * @param in the stream
     * @return the type constant.
     * @throws IOException any IOException
     */
    public static int checkSig(InputStream in) throws IOException {
        byte[] bytes = new byte[512];
        for (int i = 0; i < bytes.length;) {
            int count = in.read(bytes, i, bytes.length - i);
            if (count < 0) {
                break;
            } else {
                i += count;
            }
        }
        return checkSig(bytes);
    }

    /*
     ***********************************************************************************************
     ************************************* Memory and threads **************************************
     ***********************************************************************************************
     */

    /**
     * logs the current state of the memory. For debugging only. To get this information use log level paranoid
     *
     * @param checkpoint A string explaining the current status. Should not be lengthy and might be used to identify
     * portions of the log file.
     */
    public static void debugMemory(String checkpoint) {
        if (BaseUtils.isParanoid()) {
            Runtime rt = Runtime.getRuntime();
            //the values for the memory don't have to be exact.
            long m0 = rt.totalMemory();
            long m1 = rt.freeMemory();
            long m2 = rt.maxMemory();
            long totalMB = m0 / 1024L / 1024L;
            long freeMB = m1 / 1024L / 1024L;
            long maxMB = m2 / 1024L / 1024L;
            paranoid("Memory at \"" + checkpoint + "\": " + "max=" + maxMB + " MB\t" + "total="
                    + totalMB + " MB\t" + "free=" + freeMB + " MB\t"
                    + "used=" + (totalMB - freeMB) + " MB");
        }
    }

    /**
     * Termination of a Thread. We try to terminate the thread for 10 seconds with a polite behaviour. If it is still
     * alive after this, an error is logged.
     * 
     * @param thread the thread to stop
     */
    public static void stopThread(Thread thread) {
        if (thread != null) {
            if (isDebug()) {
                debug("wait until '" + thread.getName() + "' thread dies");
            }
            for (int i = 0; i < 1000; i++) {
                thread.interrupt();
                try {
                    thread.join(10);
                    if (!thread.isAlive()) {
                        if (isDebug()) {
                            debug("'" + thread.getName() + "' thread ended");
                        }
                        return;
                    }
                } catch (InterruptedException e) {
                    printStackTrace(e);
                }
            }
            if (thread.isAlive()) {
                error("thread '" + thread.getName() + "' is alive");
                try {
                    error(ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId(), Integer.MAX_VALUE).toString());
                } catch (Throwable t) {
                    error(t);
                }
            }
        }
    }

    interface LoggingListener {

        void error(Object msg);

    }

}
