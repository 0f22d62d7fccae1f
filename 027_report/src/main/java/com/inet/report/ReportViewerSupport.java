/*
 * Acts as the static support layer of the report server. It loads the properties file and global
 * settings once in initialize, and shutdown undoes this; the License "ok" flag serves as the
 * run-once guard. It turns query strings into Properties and applies them to an Engine's
 * datasources, prompts and formulas. It answers viewer requests by taking pages, exports or group
 * trees from the shared Cache and writing them behind a header that suits the transport. All
 * fields and methods are static, so the configuration flags, the updateable class loader, the
 * report URL cache and the address filter are shared by every request and thread; request handling
 * reads flags that initialize sets, so initialize must run first.
 */
package com.inet.report;

import com.inet.report.ajax.AjaxSearch;
import com.inet.report.cache.Cache;
import com.inet.report.cache.KeyNotFoundException;
import com.inet.report.cache.PageOutOfRangeException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.encode.Decoder;
import com.inet.report.encode.ImageDecoderFactory;
import com.inet.report.i18n.Msg;
import com.inet.report.list.LongList;
import com.inet.report.list.ObjectList;
import com.inet.report.list.StringList;
import com.inet.report.pool.ConnectionPool;
import com.inet.report.pool.ThreadPool;
import com.inet.report.schedule.Scheduler;
import com.inet.report.schedule.server.ScheduleErrorWriter;
import com.inet.report.serverutilities.ServerStringUtils;
import com.inet.report.svg.SvgExporter;
import com.inet.report.util.ByteWriter;
import com.inet.report.util.ClassLoadingObjectInputStream;
import com.inet.report.util.HtmlEscaper;
import com.inet.report.util.MetaDataCacheListener;
import com.inet.report.util.StreamCopier;
import com.inet.report.util.UpdateableClassLoader;
import com.inet.viewer.SwingReportViewer;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.sql.DataSource;

/**
 * This class contains many things some of which belong here and others don't.
 */
public final class ReportViewerSupport extends ReportKeyFactory {

    /**
     * Location of the configuration that was actually loaded. findFile resolves names against its
     * parent directory, and initialize replaces it when the configuration names its own path under
     * the properties-file key.
     */
    private static URL configUrl = null;

    /**
     * URL where the properties file was found; null means no candidate could be opened. The search
     * methods only try further candidates while it is still null, and getLicenseName passes
     * whether it is set.
     */
    private static URL propertiesUrl = null;

    /**
     * Set from OnError_ExecuteSQL_WithoutSF in initialize; only the exact text "true" keeps it on.
     */
    private static boolean executeSqlWithoutSF = true;

    /**
     * Set by initialize only when FontAutoScaling is exactly "true".
     */
    private static boolean fontAutoScaling;

    private static boolean useNativeFonts = false;

    private static boolean useSetPageDevice = false;

    private static boolean useImageCompression = false;

    /**
     * Base name of the engine and property dump files written when logData is on; the coreFile
     * setting replaces it.
     */
    private static String coreFile = "CCcore";

    /**
     * When true, applyProperties writes dump files for reports that are not loaded yet; any
     * setting other than "false" turns it on.
     */
    private static boolean logData = false;

    /**
     * Replaced in initialize by the QueryTimeout setting, which defaults to 0 there, so this
     * initial value only holds before initialize runs.
     */
    private static int queryTimeout = 180000;

    private static boolean forceReload = false;

    /**
     * Default for the viewer's group tree parameter in writeViewerHtml; initialize makes it true
     * when neither spelling of the key is configured.
     */
    private static boolean hasGroupTree = false;

    /**
     * initialize makes this true when none of the four key spellings is present, otherwise true
     * only when one of them says "true".
     */
    private static boolean compressedPdf = false;

    /**
     * When true, toClient trims the request locale and applyProperties passes it to the engine;
     * initialize then also adds "locale" as a cache key parameter, so the same report in two
     * locales is cached twice.
     */
    private static boolean useClientLocale = true;

    /**
     * When true, prepareExportFormat turns every export request into a refresh command, and
     * initialize adds "vgen" as a key parameter.
     */
    private static boolean reloadOnNewRequest = false;

    /**
     * In milliseconds: initialize multiplies the EngineCacheTimeout minutes by 60000, so the
     * default of 15 gives the same 900000 as here; negative settings become 0.
     */
    private static int engineCacheTimeout = 900000;

    private static boolean debugFlag = false;

    /**
     * Cache kind as named by getCacheTypeName (0 memory, 1 database, 2 hard disk, 3 external
     * database); initialize forces 0 unless the license type is between 1 and 3.
     */
    private static int cacheType;

    /**
     * This and the three database fields below are read only for cache type 1 under a license type
     * from 1 to 3.
     */
    private static String cacheDbDriverClass;

    private static String cacheDbUrl;

    private static String cacheDbUsername;

    private static String cacheDbPassword;

    /**
     * Root of the hard disk cache for cache type 2; when the setting is blank initialize creates a
     * directory beside the temporary files.
     */
    private static String cacheHdRootDirectory;

    /**
     * Read for cache type 2 only, default 0.
     */
    private static int cacheHdSubDirectory;

    /**
     * Set from scheduler_config.enabled; only when true is the scheduler address filter parsed.
     */
    private static boolean schedulerEnabled;

    /**
     * Shared empty array; addressIncludes is compared with it by identity, so it works as the "no
     * filter" marker.
     */
    static final String[] emptyStringArray                                  = new String[0];

    /**
     * Starts as the empty-array marker, which makes isAddressAllowed accept every address until
     * parseAddressFilter stores a new array.
     */
    private static String[] addressIncludes                                 = emptyStringArray;

    /**
     * Substrings that reject an address at once; null until a filter is parsed.
     */
    private static String[] addressExcludes                                 = null;

    /**
     * Each entry is a from/to pair of addresses with both ends inclusive; null until a filter is
     * parsed.
     */
    private static String[][] addressRanges                                 = null;

    /**
     * Filled by loadRequestHandlers: the schedule error writer first, then each configured handler
     * class.
     */
    private static ObjectList requestHandlers                               = new ObjectList( 2 );

    /**
     * Global configuration. After initialize, values whose keys contain ".properties" are replaced
     * by nested Properties objects, so getProperty returns null for those keys and callers must
     * use get.
     */
    public static final Properties configProperties                                   = new Properties();

    /**
     * Built from a throwaway instance through the private constructor; used to find resources
     * beside this class.
     */
    private static final Class ownClass                                     = new ReportViewerSupport().getClass();

    /**
     * Base name of the configured language bundle; getResourceBundle loads it for locales not yet
     * in the map.
     */
    private static String languageResource;

    /**
     * Resource bundles per Locale, created only when a LanguageResource is configured; null means
     * bundle lookup is off.
     */
    private static HashMap resourceBundles;

    private static String formulaExpanderClass;

    /**
     * Parsed from the first three characters of java.version in the static block below.
     */
    private static double javaVersion;

    /**
     * True when os.name contains "windows" in any letter case.
     */
    private static final boolean isWindows;

    /**
     * Loader for configured libraries and request handlers. initClassLoader wraps this class's own
     * loader in an UpdateableClassLoader so URLs can be added at runtime, and keeps the plain
     * loader if a SecurityException blocks that.
     */
    private static ClassLoader classLoader;

    /**
     * Records URLs added to the loader into loadedLibraries until detachClassLoaderListener
     * removes it and sets it to null.
     */
    private static UpdateableClassLoader.ClassLoaderListener classLoaderListener;

    // libraries added to the class loader, collected until the startup log has listed them
    private static ArrayList loadedLibraries;

    // data sources per dll: FALSE if the JNDI lookup was tried without success, TRUE if it was found
    private static Hashtable ejbDatasourceState;

    static {
        // Installs the logger before any other static code of this class logs.
        Log.setLogger( ThrottledLogger.getInstance( "CC" ) );
        try {
            // Takes exactly three characters: "1.8.0_291" gives 1.8, and "17.0.2" gives "17."
            // which parses to 17.0; a version such as "9" is too short and makes substring throw.
            javaVersion = Double.parseDouble(System.getProperty( "java.version" ).substring( 0, 3 ));
        } catch( Throwable e ) {
            // Any failure, including a version string shorter than three characters, falls back to
            // 1.4 and prints the stack trace.
            javaVersion = 1.4;
            e.printStackTrace();
        }
        isWindows = System.getProperty( "os.name", "" ).toLowerCase().indexOf( "windows" ) != -1;
    }

    /**
     * Private, so the single instance is the one this class creates for ownClass.
     */
    private ReportViewerSupport() {
    }

    /**
     * Returns the time between the first and the last checkpoint. At detail level it also logs
     * each checkpoint relative to the first, but only when there is one name per checkpoint. For
     * checkpoints 1000, 1200 and 1500 it returns 500 and logs 0ms, 200ms and 500ms. The list must
     * hold at least one entry.
     */
    static long logCheckpoints( LongList checkpoints, StringList names ) {
        long offset = checkpoints.get( 0 );
        long duration = checkpoints.last() - offset;
        if(isDetailEnabled() && checkpoints.size() == names.size()) {
            logDebug( "Report checkpoints" );
            for( int i = 0; i < checkpoints.size(); i++ ) {
                StringBuffer buf = new StringBuffer();
                buf.append( "Checkpoint " );
                buf.append( names.get( i ) );
                buf.append( ": " );
                buf.append( checkpoints.get( i ) - offset );
                buf.append( "ms" );
                logDebug( buf.toString() );
            }
        }
        return duration;
    }

    /**
     * Load an image using a string.
     * 
     * @param name
     *            The location of the image, which may be a URL or a filename.
     * @param width
     *            The width of the image.
     * @param height
     *            The height of the image.
     * @return The image.
     */
    private static Image loadImage( String name, int width, int height ) {
        URL url = null;
        try {
            // The string is tried as a URL first and as a file path after a MalformedURLException;
            // if both fail, url stays null and loadImageFromUrl returns null.
            url = new URL( name );
        } catch( java.net.MalformedURLException e ) {
            try {
                url = new File( name ).toURL();
            } catch( java.net.MalformedURLException e2 ) {
                if(isDetailEnabled()) {
                    logDebug( e );
                }
            }
        }
        return loadImageFromUrl( url, width, height );
    }

    /**
     * Load an image.
     * 
     * @param picture
     *            The picture containing the path or image.
     * @param context
     *            The current report context
     * @return The image.
     */
    static Image loadPictureImage( Picture picture, ReportContext context ) {
        // Returns the image loaded from the picture's name when that works, otherwise the
        // picture's own decoder output at its size; null only when no decoder exists either.
        Image image = null;
        String name = picture.getImageName( context );
        // A null or blank name skips the load and goes straight to the decoder.
        if(name != null && !name.trim().equals( "" )) {
            image = loadImage( name, picture.width, picture.height );
            if(image == null && isWarningEnabled()) {
                logError( "No image returned for " + name + ". Using default image." );
            }
        }
        if(image == null) {
            Decoder dec = picture.getDecoder();
            if(dec == null) {
                if(isWarningEnabled()) {
                    logError( "Could not create decoder for picture " + picture );
                }
                return null;
            }
            // Picture sizes are divided by 7.5 for the decoder, so a width of 1500 becomes 200.
            image = dec.getScaledImage( (int)(picture.width / 7.5), (int)(picture.height / 7.5) );
        }
        return image;
    }

    /**
     * Create a font.
     * 
     * @param name
     *            The font name.
     * @param style
     *            The style.
     * @param twipSize
     *            The font size in twips.
     * @return The font.
     */
    public static final Font createFont( String name, int style, int twipSize ) {
        // Only the two lowest style bits are read: bit 1 adds bold and bit 2 adds oblique, so
        // style 3 gives bold oblique and higher bits are ignored.
        int properties = style & 3;
        Hashtable attr = new Hashtable();
        // The size attribute is the twip size divided by 15, so 150 twips give 10.0.
        attr.put( TextAttribute.SIZE, new Float( twipSize / 15.0 ) );
        attr.put( TextAttribute.FAMILY, name );
        if((properties & 1) > 0) {
            attr.put( TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD );
        }
        if((properties & 2) > 0) {
            attr.put( TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE );
        }
        return new Font( attr );
    }

    /**
     * Rebuilds the shared class loader and moves the listener from the old loader to the new one,
     * so added URLs go on being recorded.
     */
    private static void initClassLoader() {
        // The old loader loses the listener first so it no longer reports into loadedLibraries.
        if(classLoader != null) {
            if(classLoader instanceof UpdateableClassLoader) {
                ((UpdateableClassLoader)classLoader).removeClassLoaderListener(classLoaderListener);
            }
        }
        // This class's own loader becomes the parent of the updateable one and stays in use if
        // wrapping fails.
        classLoader = ownClass.getClassLoader();
        try {
            // The updateable loader starts without URLs; addLibraryDirectories adds them later.
            classLoader = new UpdateableClassLoader( classLoader, new URL[0] );
        } catch( SecurityException e ) {
            // Security violation occured
            if(isWarningEnabled()) {
                logError( "[UpdateableClassLoader] no UpdateableClassLoader available" );
                logThrowable( e );
            }
        }
        // Only an updateable loader reports added URLs, so the listener is attached only then.
        if(classLoader instanceof UpdateableClassLoader) {
            ((UpdateableClassLoader)classLoader).addClassLoaderListener(classLoaderListener);
        }
    }

    /**
     * Searches for the properties file in a fixed order: system resource, class resource by
     * absolute and by relative name, the directory of the Engine class file seen as a system
     * resource, then the relative class resource again. validateUrl opens and closes each
     * candidate, so a URL that exists but cannot be read is dropped. When one opens, configUrl is
     * set and its content loaded into configProperties; otherwise propertiesUrl ends as null.
     */
    private static void loadConfigProperties() {
        try {
            // Errors from each lookup are swallowed; a failed lookup leaves null, which
            // validateUrl returns as null again.
            propertiesUrl = ClassLoader.getSystemResource( "crystalclear.properties" );
        } catch( Throwable t ) {
        }

        propertiesUrl = validateUrl( propertiesUrl );
        if(propertiesUrl == null) {
            try {
                propertiesUrl = ownClass.getResource( "/crystalclear.properties" );
            } catch( Throwable t ) {
            }
            propertiesUrl = validateUrl( propertiesUrl );
        }

        if(propertiesUrl == null) {
            try {
                propertiesUrl = ownClass.getResource( "crystalclear.properties" );
            } catch( Throwable t ) {
            }
            propertiesUrl = validateUrl( propertiesUrl );
        }

        if(propertiesUrl == null) {
            try {
                propertiesUrl = ClassLoader.getSystemResource( "com/inet/report/Engine.class" );
                if(propertiesUrl != null) {
                    // Resolves the file name against the URL of the class file, so the file is
                    // looked for in the same directory as that class.
                    propertiesUrl = new URL( propertiesUrl, "crystalclear.properties" );
                }
            } catch( Throwable t ) {
            }
            propertiesUrl = validateUrl( propertiesUrl );
        }

        if(propertiesUrl == null) {
            try {
                propertiesUrl = ownClass.getResource( "crystalclear.properties" );
            } catch( Throwable t ) {
            }
            propertiesUrl = validateUrl( propertiesUrl );
        }

        InputStream is = null;
        try {
            if(propertiesUrl != null) {
                is = propertiesUrl.openStream();
            } else {
                // Not found
                is = ownClass.getResourceAsStream( "crystalclear.properties" );
                // When no URL validated, a last attempt reads the stream directly; propertiesUrl
                // is set so that configUrl can be filled if the stream opens.
                propertiesUrl = ownClass.getResource( "crystalclear.properties" );
            }
        } catch( Throwable t ) {
        }
        // Load and close failures are swallowed, so a broken file leaves configProperties partly
        // filled or empty and nothing is logged.
        if(is != null) {
            configUrl = propertiesUrl;
            try {
                configProperties.load( is );
            } catch( Throwable t ) {
            }
            try {
                is.close();
            } catch( Throwable t ) {
            }
        } else {
            // Not found
            propertiesUrl = null;
        }
    }

    /**
     * Looks for the properties file in the user's home and working directory.
     */
    private static void loadUserConfigProperties() {
        InputStream is = null;
        try {
            try {
                if(propertiesUrl == null) {
                    propertiesUrl = new URL( "file:" + System.getProperty( "user.home" ) + "/"
                            + "crystalclear.properties" );
                }
            } catch( Throwable t ) {
            }
            // validateUrl gives null for an unreadable or null URL, which lets the next candidate
            // be tried.
            propertiesUrl = validateUrl( propertiesUrl );

            try {
                if(propertiesUrl == null) {
                    propertiesUrl = new URL( "file://" + System.getProperty( "user.home" ) + "/"
                            + "crystalclear.properties" );
                }
            } catch( Throwable t ) {
            }
            propertiesUrl = validateUrl( propertiesUrl );

            try {
                if(propertiesUrl == null) {
                    propertiesUrl = new URL( "file:" + System.getProperty( "user.dir" ) + "/"
                            + "crystalclear.properties" );
                }
            } catch( Throwable t ) {
            }
            propertiesUrl = validateUrl( propertiesUrl );

            try {
                if(propertiesUrl == null) {
                    propertiesUrl = new URL( "file://" + System.getProperty( "user.dir" ) + "/"
                            + "crystalclear.properties" );
                }
            } catch( Throwable t ) {
            }
            propertiesUrl = validateUrl( propertiesUrl );

            try {
                if(propertiesUrl != null) {
                    is = propertiesUrl.openStream();
                }
            } catch( Throwable t ) {
            }
            propertiesUrl = validateUrl( propertiesUrl );
            if(is != null) {
                configUrl = propertiesUrl;
                configProperties.load( is );
                is.close();
            }
        } catch( final Throwable err ) {
            logStackTrace( err );
        }
    }

    /**
     * Locate a file for a File System.
     */
    public static File findFile( String name ) {
        File filePath = null;
        if(configUrl != null) {
            // relative to location of properties
            String dir = configUrl.getFile();
            File pathNameObject = new File( dir );
            // The parent path is given forward slashes and passed through decodeUrlValue before
            // the name is appended.
            String pathName = ServerStringUtils.decodeUrlValue( pathNameObject.getParent().replace( '\\', '/' ) + "/"
                    + name );
            if((filePath = new File( pathName )).exists()) {
                return filePath;
            }
            if(isDetailEnabled()) {
                logDebug( "Could not find " + pathName + " while trying to load " + name + " relative to "
                        + configUrl.getFile() );
            }
        }

        // relative to system path
        try {
            // getSystemResource returns null for an unknown name, and the exception that follows
            // is caught, so the search just continues.
            if((filePath = new File( ClassLoader.getSystemResource( name ).getFile() )).exists()) {
                return filePath;
            }
        } catch( Throwable t ) {
        }

        // relative to this class
        try {
            if((filePath = new File( ownClass.getResource( name ).getFile() )).exists()) {
                return filePath;
            }
        } catch( Throwable t ) {
        }

        // relative to the properties URL if the Engine class is found
        try {
            URL engineClassUrl = ClassLoader.getSystemResource( "com/inet/report/Engine.class" );
            if(engineClassUrl != null) {
                // Resolving against propertiesUrl replaces its last path segment, so the name is
                // looked for in the properties file's directory.
                filePath = new File( new URL( propertiesUrl, name ).getFile() );
            }
            if(filePath.exists()) {
                return filePath;
            }
        } catch( Throwable t ) {
        }

        try {
            if((filePath = new File( new URL( "file:" + System.getProperty( "user.home" ) + "/" + name ).getFile() ))
                    .exists()) {
                return filePath;
            }
        } catch( Throwable t ) {
        }

        try {
            if((filePath = new File( new URL( "file://" + System.getProperty( "user.home" ) + "/" + name ).getFile() ))
                    .exists()) {
                return filePath;
            }
        } catch( Throwable t ) {
        }

        // relative to the user's current directory
        try {
            if((filePath = new File( new URL( "file:" + System.getProperty( "user.dir" ) + "/" + name ).getFile() ))
                    .exists()) {
                return filePath;
            }
        } catch( Throwable t ) {
        }

        try {
            if((filePath = new File( new URL( "file://" + System.getProperty( "user.dir" ) + "/" + name ).getFile() ))
                    .exists()) {
                return filePath;
            }
        } catch( Throwable t ) {
        }

        return null;
    }

    /**
     * Exposes the engine's report context field to callers outside the package.
     */
    public static ReportContext getReportContext( Engine e ) {
        return e.reportState;
    }

    /**
     * Writes one byte per character through OutputStream.write(int), which keeps only the low
     * eight bits; this suits ASCII header text, and characters above 255 lose their high byte.
     */
    public static void writeString( OutputStream os, String s ) throws IOException {
        for( int i = 0; i < s.length(); i++ ) {
            os.write( s.charAt( i ) );
        }
    }

    /**
     * Writes the string HTML encoded.
     */
    private static void writeHtmlString( OutputStream os, String s ) throws IOException {
        // Escapes the value for HTML before writing it byte per char.
        writeString( os, s == null ? s : String.valueOf( HtmlEscaper.escape( s ) ) );
    }

    /**
     * Print out the bytes fast but accurately.
     * 
     * @param os
     *            The output stream
     * @param bytes
     *            The bytes to write.
     */
    private static void writeBytes( OutputStream os, byte[] bytes ) throws Exception {
        // Sends the whole array through writeChunked.
        int offset = 0;
        int length = bytes.length;
        writeChunked( os, bytes, offset, length );
    }

    /**
     * Print out the bytes fast but accurately.
     * 
     * @param os
     *            The output stream
     * @param bytes
     *            The bytes to write.
     * @param offset
     *            The offset (bytes[x])
     * @param length
     *            The length of the data.
     */
    public static void writeChunked( OutputStream os, byte[] bytes, int offset, int length ) throws java.io.IOException {
        // Splits the write into blocks of 50000 bytes plus a rest: 120000 bytes become two writes
        // of 50000 and one of 20000. An exact multiple ends with a write of zero bytes, and a
        // length of 0 makes only that empty write.
        int chunk = 50000;
        int chunks = length / chunk;
        int remaining = length % chunk;
        for( int i = 0; i < chunks; i++ ) {
            os.write( bytes, offset + (i * chunk), chunk );
        }
        os.write( bytes, offset + (chunks * chunk), remaining );
    }

    /**
     * Write a name and data to the stream.
     * 
     * @param out
     *            The data out stream.
     * @param name
     *            The name of the data. ex. 1.svg
     * @param data
     *            The data.
     */
    private static void writeNamedBytes( OutputStream out, String name, byte[] data ) throws IOException {
        // Entry layout: 4-byte little-endian name length, the name in the platform charset, 4-byte
        // data length, the data. The name length counts characters, so it equals the byte count
        // only when each character encodes to one byte.
        out.write( intToBytes( name.length() ) );
        out.write( name.getBytes() );
        out.write( intToBytes( data.length ) );
        out.write( data );
    }

    /**
     * Convert an int to byte [4] (little endian).
     * 
     * @param x
     *            The integer.
     * @return The real bytes.
     */
    private static byte[] intToBytes( int x ) {
        // Least significant byte first: 0x01020304 becomes 04 03 02 01, and -1 becomes four 0xFF
        // bytes, which writeExport uses as its end marker.
        byte[] bytes = new byte[4];
        bytes[3] = (byte)(x >> 24);
        bytes[2] = (byte)(x >> 16);
        bytes[1] = (byte)(x >> 8);
        bytes[0] = (byte)(x);
        return bytes;
    }

    /**
     * Casts each char to a byte, keeping its low eight bits; the fixed tag and header constants
     * below are built with it once.
     */
    public static byte[] stringToBytes( String s ) {
        byte[] b = new byte[s.length()];
        for( int i = 0; i < s.length(); i++ ) {
            b[i] = (byte)(s.charAt( i ));
        }
        return b;
    }

    /**
     * The fields below hold HTML fragments as bytes so writeViewerHtml and the other writers can
     * copy them to the output without converting strings per request.
     */
    static final byte[] htmlEnd;

    static final byte[] bodyEnd;

    private static final byte[] appletEnd;

    private static final byte[] clientJarSuffix;

    private static final byte[] viewerJarSuffix;

    private static final byte[] archiveParamStart;

    private static final byte[] loggingParam;

    private static final byte[] toolbarParam;

    private static final byte[] textSearchParam;

    private static final byte[] zoomParam;

    private static final byte[] pageDialogParam;

    private static final byte[] printParam;

    private static final byte[] statusBarParam;

    private static final byte[] refreshParam;

    private static final byte[] exportParam;

    private static final byte[] groupTreeParam;

    private static final byte[] promptRefreshParam;

    private static final byte[] reportNameParam;

    private static final byte[] cookieParam;

    private static final byte[] viewerTagEnd;

    private static final byte[] crystalClearSuffix;    // /crystalclear

    private static final byte[] codebaseAttr;

    private static final byte[] appletCodeStart;

    static final byte[] bodyBgStart;

    static final byte[] titleEnd;

    private static final byte[] basicCss;

    static final byte[] headEnd;

    static final byte[] htmlHeadStart;

    static final byte[] quoteNewline;

    static final byte[] tagNewline;

    private static final byte[] divStart;

    private static final byte[] divEnd;

    private static final byte[] boldStart;

    private static final byte[] boldEnd;

    private static final byte[] horizontalRule;

    private static final byte[] lineBreak;

    private static final byte[] paragraph;

    private static final byte[] formStart;

    private static final byte[] formEnd;

    private static final byte[] formSubmitButton;

    private static final byte[] formHidden;

    private static final byte[] formTextInput;

    private static final byte[] formValue;

    static {
        // tags
        htmlEnd = stringToBytes( "</HTML>\n" );
        bodyEnd = stringToBytes( "</BODY>\n" );
        appletEnd = stringToBytes( "</applet>\n" );
        clientJarSuffix = stringToBytes( "/JavaClient.jar" );
        viewerJarSuffix = stringToBytes( "/CC-Viewer.jar" );
        // Opens the archive parameter's quoted value; writeViewerHtml closes it with quoteNewline.
        archiveParamStart = stringToBytes( "<param name=Archive value=\"" );
        loggingParam = stringToBytes( "<param name=HasLoggingEnabled value=" );
        toolbarParam = stringToBytes( "<param name=HasToolBar value=" );
        textSearchParam = stringToBytes( "<param name=HasTextSearchControls value=" );
        zoomParam = stringToBytes( "<param name=HasZoomControl value=" );
        pageDialogParam = stringToBytes( "<param name=HasPageDialogButton value=" );
        printParam = stringToBytes( "<param name=HasPrintButton value=" );
        statusBarParam = stringToBytes( "<param name=HasStatusBar value=" );
        refreshParam = stringToBytes( "<param name=HasRefreshButton value=" );
        exportParam = stringToBytes( "<param name=HasExportButton value=" );
        groupTreeParam = stringToBytes( "<param name=HasGroupTree value=" );
        promptRefreshParam = stringToBytes( "<param name=PromptOnRefresh value=" );
        reportNameParam = stringToBytes( "<param name=ReportName value=\"" );
        cookieParam = stringToBytes( "<param name=cookie value=\"" );
        // Closes the codebase value and the applet tag started by appletCodeStart, so it must
        // follow the codebase text.
        viewerTagEnd = stringToBytes( "\" id=ReportViewer width=100% height=100%>\n" );
        crystalClearSuffix = stringToBytes( "/crystalclear" );
        codebaseAttr = stringToBytes( "\" codebase=\"" );
        appletCodeStart = stringToBytes( "<applet code=\"" );
        bodyBgStart = stringToBytes( "<BODY bgcolor=\"" );
        titleEnd = stringToBytes( "</TITLE>\n" );
        // Inline style block for form inputs, with CR LF pairs inside the CSS text.
        basicCss = stringToBytes( "<style type=\"text/css\">"
                + "select, input, textarea {\r\n"
                + " font-family: Verdana, Arial, Helvetica, sans-serif;\r\n" + " font-size: 16px;\r\n"
                + " background-color: #AADFFF;\r\n" + " border: 1px solid #292C31;\r\n"
                + "}\r\n" + "select.selected, input.selected, textarea.selected {\r\n"
                + " background-color: #FFFFFF;\r\n" + "}" + "</style>" );
        headEnd = stringToBytes( "</HEAD>\n" );
        // Opens the document and the title; the title text and titleEnd must follow.
        htmlHeadStart = stringToBytes( "<HTML>\n<HEAD><TITLE>" );
        quoteNewline = stringToBytes( "\">\n" );
        tagNewline = stringToBytes( ">\n" );

        // div tags
        divStart = stringToBytes( "<DIV id=\"" );
        divEnd = stringToBytes( "</DIV>\n" );

        // format tags
        boldStart = stringToBytes( "<B>" );
        boldEnd = stringToBytes( "</B>" );
        horizontalRule = stringToBytes( "<HR>" );
        lineBreak = stringToBytes( "<BR>" );
        paragraph = stringToBytes( "<P>" );

        // form tags
        formStart = stringToBytes( "<FORM  method=\"POST\" action=\"" );
        formEnd = stringToBytes( "</FORM>\n" );
        formSubmitButton = stringToBytes( "<input type=\"submit\">\n" );
        formHidden = stringToBytes( "<input type=\"hidden\" name=\"" );
        formTextInput = stringToBytes( "<input type=\"text\" name=\"" );
        formValue = stringToBytes( "\" value=\"" );
    }

    /**
     * Maps a raw report parameter to its resolved URL; resolveReportUrl locks the map itself
     * around every access.
     */
    static final HashMap reportUrlCache = new HashMap();

    static {
        // collects the libraries added to the class loader until the startup log lists them
        classLoaderListener = new UpdateableClassLoader.ClassLoaderListener() {
            // Runs for each URL added to the updateable loader while the listener is attached.
            public final void onUrlAdded( URL url ) {
                getLoadedLibraries().add( url );
            }
        };
        // Created before initClassLoader attaches the listener, so URLs added during setup already
        // have a list to go into.
        loadedLibraries = new ArrayList();
        initClassLoader();
        // Per-dll outcome of the data source lookup in applyProperties; a Hashtable, so concurrent
        // requests can update it.
        ejbDatasourceState = new Hashtable();
    }

    /**
     * Pieces of the raw HTTP response header that writeContentHeader sends when there is no
     * connection object.
     */
    private static final byte[]      contentLengthHeader = stringToBytes( "Content-Length: " );

    /**
     * The status line, "Connection: close" and the start of the Content-Type header; the type text
     * follows directly.
     */
    private static final byte[]      httpOkHeader        = stringToBytes( "HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Type: " );

    private static final byte[]      serverHeader        = stringToBytes( "\r\nServer: Example Reports\r\n" );

    /**
     * Ends one header line; a second one ends the header block.
     */
    private static final byte[]      crlf               = stringToBytes( "\r\n" );

    /**
     * Uppercase digits indexed by a nibble value, used by toHex.
     */
    private static final String[]    hexDigits           =
                                                            {"0", "1", "2", "3", "4", "5",
                                                             "6", "7", "8", "9", "A", "B",
                                                             "C", "D", "E", "F"
                                                            };

    /**
     * Some characters which have the value 0 and may be used to create a number
     * in different writing systems.
     */
    private static final char[] zeroDigits                  =
                                                             new char[] {
			(char)'0',
            0x0660, 0x06F0, 0x0966, 0x09E6, 0x0A66, 0x0AE6,
            0x0B66, 0x0BE6, 0x0C66, 0x0CE6, 0x0D66, 0x0E50,
            0x0ED0, 0x0F20, 0x1040, 0x1369, 0x17E0, 0x1810
                                                            };

    /**
     * Formats a megabyte count with a unit suffix, so 512 prints as "512 MB".
     */
    private static NumberFormat memoryFormat = new DecimalFormat( "#### MB" );

    /**
     * Generate the HTML PAGE that carries the viewer applet's tags.
     * 
     * @param info
     *            The connection info, or null for a plain HTTP response.
     * @param os
     *            The client data out stream.
     * @param p
     *            The user specified properties.
     * @param cmd
     *            The context path, or null.
     */
    static void writeViewerHtml( Object info, OutputStream os, Properties p, String cmd ) throws Exception {
        // Any init value other than "classic", including none, produces the applet variant;
        // "classic" selects the bean class and adds the page dialog parameter.
        boolean applet = !"classic".equals(p.getProperty( "init" ));
        String codeBase = null;
        String port = p.getProperty( "http_server_port" );
        // The page is built in memory first so its length is known for the Content-Length header
        // written afterwards.
        ByteWriter out = new ByteWriter( 1024 );
        out.write( htmlHeadStart, 0, htmlHeadStart.length );
        writeHtmlString( out, p.getProperty( "title", " Example Reports Java Client" ) );
        out.write( titleEnd, 0, titleEnd.length );
        out.write( headEnd, 0, headEnd.length );
        out.write( bodyBgStart, 0, bodyBgStart.length );
        writeHtmlString( out, p.getProperty( "bgcolor", "C6C6C6" ) );
        out.write( quoteNewline, 0, quoteNewline.length );
        out.write( appletCodeStart, 0, appletCodeStart.length );
        // An explicit code property wins over the class chosen by the applet flag.
        String code = p.getProperty( "code" );
        if(code == null) {
            if(applet) {
                code = "com.inet.viewer.ViewerApplet";
            } else {
                code = "com.inet.viewer.ReportViewerBean";
            }
        }
        writeHtmlString( out, code );
        out.write( codebaseAttr, 0, codebaseAttr.length );
        // Codebase precedence: the request's codebase, then the global "viewer" setting, then
        // http_server_base, then the server port followed by the context path.
        if(p.getProperty( "codebase" ) != null) {
            writeHtmlString( out, p.getProperty( "codebase" ) );
        } else {
            codeBase = (String)configProperties.get( "viewer" );
            if(codeBase != null) {
                writeHtmlString( out, codeBase );
            } else {
                // With a connection object the context path follows the port; without one only the
                // port is written. The fixed suffix is then appended whenever cmd is null,
                // whatever base was written.
                if(info != null) {
                    if(p.getProperty( "http_server_base" ) != null) {
                        writeHtmlString( out, p.getProperty( "http_server_base" ) );
                    } else {
                        writeHtmlString( out, port + (cmd == null ? "" : cmd) );
                    }
                } else {
                    writeHtmlString( out, port );
                }
                if(cmd == null) {
                    out.write( crystalClearSuffix, 0, crystalClearSuffix.length );
                }
            }
        }
        out.write( viewerTagEnd, 0, viewerTagEnd.length );

        // Each boolean parameter takes the request value or a default and then removes the key
        // from p, so after the page is written the caller's properties no longer hold these viewer
        // settings.
        out.write( groupTreeParam, 0, groupTreeParam.length );
        writeHtmlString( out, p.getProperty( "hasgrouptree", hasGroupTree ? "true" : "false" ) );
        p.remove( "hasgrouptree" );
        out.write( tagNewline, 0, tagNewline.length );

        out.write( promptRefreshParam, 0, promptRefreshParam.length );
        writeHtmlString( out, p.getProperty( "promptonrefresh", "false" ) );
        p.remove( "promptonrefresh" );
        out.write( tagNewline, 0, tagNewline.length );

        out.write( exportParam, 0, exportParam.length );
        writeHtmlString( out, p.getProperty( "hasexportbutton", "true" ) );
        p.remove( "hasexportbutton" );
        out.write( tagNewline, 0, tagNewline.length );

        out.write( refreshParam, 0, refreshParam.length );
        writeHtmlString( out, p.getProperty( "hasrefreshbutton", "true" ) );
        p.remove( "hasrefreshbutton" );
        out.write( tagNewline, 0, tagNewline.length );

        out.write( printParam, 0, printParam.length );
        writeHtmlString( out, p.getProperty( "hasprintbutton", "true" ) );
        p.remove( "hasprintbutton" );
        out.write( tagNewline, 0, tagNewline.length );

        // Only the classic bean receives the page dialog parameter.
        if(!applet) {
            out.write( pageDialogParam, 0, pageDialogParam.length );
            writeHtmlString( out, p.getProperty( "haspagedialogbutton", "true" ) );
            p.remove( "haspagedialogbutton" );
            out.write( tagNewline, 0, tagNewline.length );
        }

        out.write( statusBarParam, 0, statusBarParam.length );
        writeHtmlString( out, p.getProperty( "hasstatusbar", "true" ) );
        p.remove( "hasstatusbar" );
        out.write( tagNewline, 0, tagNewline.length );

        out.write( toolbarParam, 0, toolbarParam.length );
        writeHtmlString( out, p.getProperty( "hastoolbar", "true" ) );
        p.remove( "hastoolbar" );
        out.write( tagNewline, 0, tagNewline.length );

        out.write( loggingParam, 0, loggingParam.length );
        writeHtmlString( out, p.getProperty( "hasloggingenabled", "true" ) );
        p.remove( "hasloggingenabled" );
        out.write( tagNewline, 0, tagNewline.length );

        out.write( textSearchParam, 0, textSearchParam.length );
        writeHtmlString( out, p.getProperty( "hastextsearchcontrols", "true" ) );
        p.remove( "hastextsearchcontrols" );
        out.write( tagNewline, 0, tagNewline.length );

        out.write( zoomParam, 0, zoomParam.length );
        writeHtmlString( out, p.getProperty( "haszoomcontrol", "true" ) );
        p.remove( "haszoomcontrol" );
        out.write( tagNewline, 0, tagNewline.length );

        out.write( reportNameParam, 0, reportNameParam.length );
        writeHtmlString( out, p.getProperty( "report" ) );
        out.write( quoteNewline, 0, quoteNewline.length );

        // Cookie authentication support
        String cookie = p.getProperty( "cookie", "" );
        // The cookie parameter is written only for a non-empty cookie.
        if(cookie.length() > 0) {
            out.write( cookieParam, 0, cookieParam.length );
            writeHtmlString( out, cookie );
            out.write( quoteNewline, 0, quoteNewline.length );
        }

        // The archive value is the explicit archive property, or a base followed by the jar name
        // that matches the applet flag.
        out.write( archiveParamStart, 0, archiveParamStart.length );
        if(p.getProperty( "archive" ) != null) {
            writeHtmlString( out, p.getProperty( "archive" ) );
        } else {
            byte[] toPrint = applet ? viewerJarSuffix : clientJarSuffix;
            // codeBase is non-null only when the request had no codebase and the global "viewer"
            // setting supplied one; the jar name then follows it without the fixed suffix.
            if(codeBase != null) {
                writeHtmlString( out, codeBase );
                out.write( toPrint );
            } else {
                if(info != null) {
                    writeHtmlString( out, port );
                    if(cmd != null) {
                        writeHtmlString( out, cmd );
                    }
                } else {
                    writeHtmlString( out, port );
                }
                out.write( crystalClearSuffix, 0, crystalClearSuffix.length );
                out.write( toPrint );
            }
        }
        out.write( quoteNewline, 0, quoteNewline.length );
        out.write( appletEnd, 0, appletEnd.length );
        out.write( bodyEnd, 0, bodyEnd.length );
        out.write( htmlEnd, 0, htmlEnd.length );

        // The header is sent after the body is complete because it carries the exact byte length.
        writeContentHeader( info, os, out.size(), "text/html; charset=UTF-8" );
        out.writeTo( os );
        os.flush();
    }

    /**
     * the URL, which contains the report as input and the PDF as result, can
     * generate also an error page if the application cannot load the report
     * 
     * @param t
     *            throwable
     * @param p
     *            properties
     * @return error page
     */
    static byte[] buildErrorPage( Throwable t, Properties p ) {
        // Chooses the page by failure type: prompt warnings get the prompt input page, a
        // ReportException with message id 2500 gets the scheduler's error output, and everything
        // else fills the error template resource.
        if(t instanceof PromptRequestWarning) {
            // special prompt input page
            return PromptHtmlBuilder.buildPage( (PromptRequestWarning)t, p );
        }
        if(t instanceof ReportException) {
            ReportException re = (ReportException)t;
            if(re.messageId == 2500) {
                // Sets the address the scheduler error output points back to; if writing it fails,
                // the generic page below is used.
                p.put( "adress", "?init=scheduler" );
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    ScheduleErrorWriter.writeError( baos, p, re );
                    return baos.toByteArray();
                } catch( IOException e ) {
                    // fall back to the generic error page
                }
            }
        }

        String code = null;
        try {
            int length;
            // The template is read whole from a resource beside this class; any failure here,
            // including a missing resource, is caught at the end and replaced by the throwable's
            // text.
            InputStream in = ownClass.getResourceAsStream( "error.html" );
            byte[] buffer = new byte[(length = in.available())];
            int offset = 0;
            while( length > 0 ) {
                int readed = in.read( buffer, offset, length );
                if(readed <= 0) {
                    throw new RuntimeException( "Cannot read error.html" );
                }
                offset += readed;
                length -= readed;
            }
            in.close();
            // Uses the String constructor that puts each byte into a char with a zero high byte,
            // so the template is read as single-byte text.
            code = new String( buffer, 0 );

            Object[] parVals = new Object[8];
            String message;
            // Short or missing messages get the simple class name: an IOException with message
            // "disk full" (9 characters) becomes "IOException: disk full", and no message gives
            // just "IOException".
            if((message = t.getMessage()) == null || message.length() < 20) {
                String name = t.getClass().getName();
                name = name.substring( name.lastIndexOf( '.' ) + 1 );
                message = message != null ? name + ": " + message : name;
            }
            // Placeholder values in order: message, error code, requested format or init value,
            // engine version, JVM details, operating system, cache type and stack trace; the text
            // values are HTML-escaped.
            parVals[0] = HtmlEscaper.escape( message ); // error message
            parVals[1] = String.valueOf( t instanceof ReportException ? ((ReportException)t).getErrorCode() : "" ); // error code
            parVals[2] = HtmlEscaper.escape( p.getProperty( "format",
                    p.getProperty( "init", "" ) ) ); // export or viewer

            parVals[3] = HtmlEscaper.escape( Engine.getVersion() );
            try {
                parVals[4] = HtmlEscaper.escape( System.getProperty( "java.vm.version", "" ) + "; "
                        + System.getProperty( "java.vm.name", "" ) + "; " + System.getProperty( "java.vendor" ) );
            } catch( Throwable tm ) {
                parVals[4] = "";
            }
            try {
                parVals[5] = HtmlEscaper.escape( System.getProperty( "os.name", "" ) + " "
                        + System.getProperty( "os.version", "" ) );
            } catch( Throwable tm ) {
                parVals[5] = "";
            }
            parVals[6] = String.valueOf( Cache.getCache().getType() ); // Cache type
            StringWriter sw = new StringWriter();
            t.printStackTrace( new PrintWriter( sw ) );
            parVals[7] = HtmlEscaper.escape( sw.toString() );
            // replace the placeholders {0} .. {7}
            for( int i = 0; i < parVals.length; i++ ) {
                // Replaces every occurrence of {i}. Skipping three characters fits because i only
                // runs from 0 to 7, so each placeholder has one digit. pos moves past the inserted
                // value, so placeholder text inside a value is not expanded again.
                int pos = 0;
                while(true) {
                    pos = code.indexOf( "{" + i + "}", pos );
                    if(pos >= 0) {
                        String val = String.valueOf( parVals[i] );
                        code = code.substring( 0, pos ) + val + code.substring( pos + 3 );
                        pos += val.length();
                    } else {
                        break;
                    }
                }
            }
        } catch( Throwable tm ) {
            logStackTrace( tm );
            // Any failure while building the page, including a missing template, falls back to the
            // plain throwable text.
            code = t.toString();
        }
        if(isWarningEnabled()) {
            logError( "sending HTML error:" + t.toString() );
        }
        // Converted one byte per char, so characters above 255 keep only their low byte.
        return stringToBytes( code );
    }

    /**
     * Drops empty credentials before the request is used: an empty "user" removes "user" and
     * "password", and an empty "user2" removes "user2" and "password2". Keys that start with
     * "user" but have no numeric rest, such as "username", are left alone.
     */
    private static void removeEmptyUserProperties( Properties p ) {
        Enumeration keys = p.keys();
        while(keys.hasMoreElements()) {
            String name = (String)keys.nextElement();
            if(name.startsWith( "user" )) {
                if(name.equals( "user" )) {
                    String value = p.getProperty( name );
                    if(value.length() == 0) {
                        p.remove( "user" );
                        p.remove( "password" );
                    }
                } else {
                    // assume we have userN
                    String index = name.substring( 4 );
                    try {
                        // Confirms that the rest of the key is a number; otherwise
                        // NumberFormatException skips the key.
                        Integer.parseInt( index ); // check if valid index
                        String value = p.getProperty( name );
                        if(value.length() == 0) {
                            p.remove( name );
                            p.remove( "password" + index );
                        }
                    } catch( NumberFormatException ex ) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Handle the URL to Client.
     * 
     * @param out
     *            The connection info, or null for a plain HTTP response.
     * @param os
     *            The client data out stream.
     * @param req
     *            The request properties.
     * @param check
     *            optional checker for the property set.
     * @param conn
     *            The connection object passed to the checker.
     */
    static void toClient( Object out, OutputStream os, Properties req, PropertiesChecker check, Object conn )
            throws Exception {
        // Entry point for a parsed request. It removes empty credentials and trims the locale,
        // handles the control commands rfsh, stop, ping and search, and sends everything else
        // through the cache key to writeReportResponse. A refresh does not return: after clearing,
        // it goes on to build a fresh key and answers like a normal request.
        Cache cache = Cache.getCache();

        // Runs first so that every later step, key creation included, sees the request without
        // empty credentials.
        removeEmptyUserProperties( req );

        String cmd;
        // The locale is cut to language or language_country: "de-DE" becomes "de" because its
        // third character is not '_', and "de_DE_EURO" becomes "de_DE".
        if(useClientLocale && (cmd = req.getProperty( "locale" )) != null) {
            if(cmd.length() > 2 && cmd.charAt( 2 ) != '_') {
                cmd = cmd.substring( 0, 2 );
            }
            if(cmd.length() > 5) {
                cmd = cmd.substring( 0, 5 );
            }
            req.setProperty( "locale", cmd );
        }

        if(null != (cmd = req.getProperty( "cmd" ))) {
            if("rfsh".equals( cmd )) {
                // refresh deletes everything the user has
                ReportCacheKey key = cache.createKey( req, check, conn );
                logMessage( "creating a new engine: " + isFalse( req ) );
                // A finished report is removed together with every cached report that shares its
                // report name and parameters, so the getKey call at the end starts a new run.
                if(cache.isFinished( key )) {
                    cache.delete( key );
                    ReportCacheKey[] reports = cache.getReports();
                    for( int i = 0; i < reports.length; i++ ) {
                        ReportCacheKey report = reports[i];
                        if(report.getReport().equals( key.getReport() )
                                && report.getParameter().equals( key.getParameter() )) {
                            cache.delete( report );
                        }
                    }
                } else {
                    // prompt on the fly
                    String poR = req.getProperty( "promptonrefresh", "false" );
                    // Only "1" or "true" trigger an immediate refresh through a new engine; the
                    // cache entry is kept either way.
                    if(poR.equals( "1" ) || poR.equals( "true" )) {
                        Engine engine = Cache.getEngineFactory().createEngine( req );
                        ReportRefresher.refresh( engine.reportState, req );
                    }
                    // Logged for every refresh of an unfinished report, whether or not it was
                    // refreshed.
                    logError( "ignore rfsh" );
                }
            }

            // stop only ends the handling; nothing is written to the stream.
            if("stop".equals( cmd )) {
                return;
            }
            // ping answers with an encoded flag and resets the entry's timeout while it still
            // exists, so a viewer that pings keeps its report in the cache.
            if("ping".equals( cmd )) {
                // tell the client if the report is still in the cache
                ReportCacheKey key = cache.createKey( req );

                // The reply is built in memory so its exact length can go into the header.
                ByteWriter bw = new ByteWriter();
                ReportEncoder.begin( bw );
                bw.writeCommand( 120 );
                // Remembers where the timed section starts so writeTiming can record its length
                // after the flag is written.
                int timingPos = bw.size();
                if(cache.exists( key )) {
                    cache.resetCacheTimeout( key );
                    bw.writeFlag( true ); // request still in cache
                } else {
                    bw.writeFlag( false ); // request no longer in cache
                    logMessage( "Viewer tried pinging report which no longer exists in the cache: " + req );
                }
                bw.writeTiming( timingPos, bw.size() - timingPos );
                ReportEncoder.end( bw );
                byte[] encodedData = bw.toByteArray();
                writeContentHeader( out, os, encodedData.length, "application/crystalclear" );
                os.write( encodedData );
                os.flush();

                return;
            }
            if("search".equals( cmd )) {
                // phrase and flags are removed from the request, while page stays in it.
                String pattern = (String)req.remove( "phrase" );
                int flags;
                int page;
                try {
                    // A missing or non-numeric flags value gives 0; a missing or non-numeric page
                    // gives 0 too, which searches all pages.
                    flags = Integer.parseInt( (String)req.remove( "flags" ));
                } catch( Throwable ignore ) {
                    flags = 0;
                }
                try {
                    page = Integer.parseInt( req.getProperty( "page" ) );
                } catch( Throwable ignore ) {
                    page = 0; // all pages
                }
                byte[] result = new AjaxSearch( req, check, conn ).search( pattern, page, flags );
                writeContentHeader( out, os, result.length, "application/crystalclear" );
                // With a connection object the result goes out in one write; a plain HTTP stream
                // gets it in chunks.
                if(out != null) {
                    os.write( result );
                } else {
                    writeBytes( os, result );
                }
                return;
            }
        }

        // get the cached report from the cache, or refresh or create a new one
        ReportCacheKey key = cache.getKey( req, check, conn );
        // getKey returns the cached report or starts a new one, so from here on the key names a
        // report that is being built or is finished.
        writeReportResponse( out, os, key, req, check, conn );
    }

    // Get the Database DLL
    // First, look in the properties then peek in the report itself
    private static String getDll2( Engine engine, Properties req ) {
        // The request's dll property wins; otherwise the report's first datasource is asked, and
        // any failure there, such as a report without datasources, gives null.
        String dll = null;
        try {
            dll = req.getProperty( "dll" );
            if(dll != null) {
                return dll;
            }
            dll = engine.reportState.databaseTables.getDatasource( 0 ).getDll();
        } catch( Exception e ) {
            ; // ignore
        }
        return dll;
    }

    /**
     * this method applies all properties from the request to the engine. Some
     * default mechanism takes care about database connection. All other
     * parameters have to set the properties by them self.
     */
    public static void applyProperties( Object out, Engine engine, Properties req, PropertiesChecker checker,
            Object conn, boolean runtime ) throws ReportException {
        // Without a report name only a runtime engine is processed; otherwise the missing file is
        // logged and nothing is applied.
        if(req.getProperty( "report" ) == null && !runtime) {
            logError( engine.getMsg().getMsg( "NoRptFile" ) );
            return;
        }

        // A queryfile must be a valid URL; a malformed one, or a failing setQueryFile, raises
        // InvalidQryURL.
        if(req.getProperty( "queryfile" ) != null) {
            try {
                engine.setQueryFile( new URL( req.getProperty( "queryfile" ) ), engine.reportState.nestingLevel );
            } catch( Throwable ex ) {
                throw ReportExceptionFactory.createReportException( engine, "InvalidQryURL" );
            }
        }

        // Runtime engines already hold their report, so the file is set only for loaded reports.
        if(!runtime) {
            engine.setReportFile( req.getProperty( "report" ) );
        }

        // Set the selection formula from the viewer
        if(req.getProperty( "sf" ) != null) {
            engine.setSF( req.getProperty( "sf" ) );
        }
        String locale = req.getProperty( "locale" );
        // The locale string is read as language in characters 0-1 and country in 3-4: "fr_CA"
        // gives fr and CA, while "fr" takes the country of the JVM default locale.
        if(locale != null && useClientLocale && locale.length() >= 2) {
            String language = locale.substring( 0, 2 );
            String country = locale.length() >= 5 ? locale.substring( 3, 5 ) : Locale.getDefault().getCountry();
            Locale clientLocale = new Locale( language, country );
            engine.setClientLocale( clientLocale );
        }

        // Tell the engine if it should only run until a certain
        // page
        if(req.getProperty( "stopafterpage" ) != null) {
            engine.stopAfterPage( Integer.parseInt( req.getProperty( "stopafterpage", "0" ) ) );
        }

        // collect the datasources of the main report and all subreports
        int cap = engine.getDatabaseTables().getCapacity();
        int subcap = engine.reportState.subreports == null ? 0 : engine.reportState.subreports.size();
        // One list holds the datasources of the main report followed by those of each subreport,
        // so the generic settings below reach all of them.
        Datasource.DatasourceList ds = new Datasource.DatasourceList( cap + subcap );
        for( int i = 0; i < engine.getDatabaseTables().getDatasourceCount(); i++ ) {
            ds.add( engine.getDatabaseTables().getDatasource( i ) );
        }
        for( int j = 0; engine.reportState.subreports != null && j < engine.reportState.subreports.size(); j++ ) {
            Engine sub = engine.reportState.subreports.get( j ).getEngine();
            for( int i = 0; i < sub.getDatabaseTables().getDatasourceCount(); i++ ) {
                ds.add( sub.getDatabaseTables().getDatasource( i ) );
            }
        }

        // check if the generic datasource properties was set
        String theValues;
        // Generic url, dll, datasource, host, catalog and schema values go to every datasource
        // here, before the indexed loop, so an indexed key such as "host1" overrides the generic
        // "host" for its datasource.
        if((theValues = req.getProperty( "url" )) != null) {
            for( int i = 0; i < ds.size(); i++ ) {
                ds.get( i ).setUrl( theValues );
            }
        }
        if((theValues = req.getProperty( "dll" )) != null) {
            for( int i = 0; i < ds.size(); i++ ) {
                ds.get( i ).setDll( theValues );
            }
        }
        if((theValues = req.getProperty( "datasource" )) != null) {
            for( int i = 0; i < ds.size(); i++ ) {
                ds.get( i ).setup( theValues );
            }
        }
        if((theValues = req.getProperty( "host" )) != null) {
            for( int i = 0; i < ds.size(); i++ ) {
                ds.get( i ).setHost( theValues );
            }
        }
        // catalog takes precedence; database is used only when catalog is absent.
        if((theValues = req.getProperty( "catalog" )) == null) {
            theValues = req.getProperty( "database" );
        }
        if(theValues != null) {
            for( int i = 0; i < ds.size(); i++ ) {
                ds.get( i ).setCatalog( theValues );
            }
        }
        if((theValues = req.getProperty( "schema" )) != null) {
            for( int i = 0; i < ds.size(); i++ ) {
                ds.get( i ).setSchema( theValues );
            }
        }

        // step through the properties and check for indexed ones
        Enumeration upk = req.propertyNames();
        while(upk.hasMoreElements()) {
            String key = (String)upk.nextElement();
            // The prefix is matched on the lower-cased key but the suffix is cut from the original
            // key, so a named prompt keeps its letter case.
            String lowercase = key.toLowerCase();
            int id      = -1;
            int pos  = -1;
            // pos is the prefix length and id selects the switch case below; database and catalog
            // share the catalog case.
            if(lowercase.startsWith( "prompt" )) {
                pos = 6;
                id      = 6;
            } else if(lowercase.startsWith( "sproc" )) {
                pos = 5;
                id      = 5;
            } else if(lowercase.startsWith( "user" )) {
                pos = 4;
                id      = 4;
            } else if(lowercase.startsWith( "password" )) {
                pos = 8;
                id      = 8;
            } else if(lowercase.startsWith( "host" )) {
                pos = 4;
                id      = 9;
            } else if(lowercase.startsWith( "schema" )) {
                pos = 6;
                id      = 12;
            } else if(lowercase.startsWith( "catalog" )) {
                pos = 7;
                id      = 11;
            } else if(lowercase.startsWith( "url" )) {
                pos = 3;
                id      = 13;
            } else if(lowercase.startsWith( "dll" )) {
                pos = 3;
                id      = 10;
            } else if(lowercase.startsWith( "datasource" )) {
                pos = 10;
                id      = 14;
            } else if(lowercase.startsWith( "database" )) {
                // database is alias for catalog
                pos = 8;
                id      = 11;
            } else {
                continue;
            }
            String value = req.getProperty( key );
            if(value == null) {
                continue;
            }
            // Everything after the prefix must be a decimal index: "user1" gives 1, while a bare
            // "user" leaves an empty suffix that fails to parse and is skipped here; the generic
            // keys are handled elsewhere.
            String indexStr = key.substring( pos );
            int index;
            try {
                index = Integer.valueOf( indexStr ).intValue();
            } catch( Throwable e ) {
                // Only prompts accept a non-numeric suffix, which becomes the prompt name, so
                // "promptRegion=North" sets the prompt named "Region"; the promptonrefresh option
                // is excluded.
                if(id == 6 && indexStr != null && !indexStr.equals( "onrefresh" )) {
                    engine.setPrompt( indexStr, value );
                }
                continue;
            }
            Datasource dbt;
            switch(id) {
            case 4: // USER
                // findDatasource counts the main report's datasources first and then each
                // subreport's, so an index past the main report reaches a subreport; an index past
                // all of them gives null and the value is dropped.
                dbt = findDatasource( engine, index );
                if(dbt != null) {
                    dbt.setUsername( value );
                }
                break;
            case 8: // PW
                // Passwords may arrive in the form made by encodeValue; other values pass through
                // decodeValue unchanged.
                value = decodeValue( value );
                dbt = findDatasource( engine, index );
                if(dbt != null) {
                    dbt.setPassword( value );
                }
                break;
            case 6: // PROMPT
                // The numeric suffix gives the prompt's position.
                engine.setPrompt( value, index );
                break;
            case 5: // SPROC
                engine.setSproc( value, index );
                break;
            case 12: // SCHEMA
                dbt = findDatasource( engine, index );
                if(dbt != null) {
                    dbt.setSchema( value );
                }
                break;
            case 11: // CATALOG
                dbt = findDatasource( engine, index );
                if(dbt != null) {
                    dbt.setCatalog( value );
                }
                break;
            case 9: // HOST
                dbt = findDatasource( engine, index );
                if(dbt != null) {
                    dbt.setHost( value );
                }
                break;
            case 13: // URL
                dbt = findDatasource( engine, index );
                if(dbt != null) {
                    dbt.setUrl( value );
                }
                break;
            case 10: // DLL
                dbt = findDatasource( engine, index );
                if(dbt != null) {
                    dbt.setDll( value );
                }
                break;
            case 14: // DATASOURCE
                dbt = findDatasource( engine, index );
                if(dbt != null) {
                    dbt.setup( value );
                }
                break;
            default:
                break;
            }
        }

        // Apply subreport property groups
        if((theValues = req.getProperty( "subreport_ondemand", null )) != null) {
            // The on-demand subreport value is decoded first; both forms reach the engine as
            // subreport property groups.
            engine.applySubreportProperties( decodeSubreportProperties( theValues ) );
        }
        if((theValues = req.getProperty( "subreport", null )) != null) {
            engine.applySubreportProperties( theValues );
        }

        // Set the generic user (typically for text files)
        if((theValues = req.getProperty( "user" )) != null) {
            // The generic user and password are applied after the indexed loop, so when both
            // "user" and "user0" are given, "user" wins for every datasource. This is the reverse
            // of the url, host and similar keys above.
            for( int i = 0; i < ds.size(); i++ ) {
                ds.get( i ).setUsername( theValues );
            }
        }

        // ... And the generic password
        if((theValues = req.getProperty( "password" )) != null) {
            try {
                // A decoding failure is logged and the raw value is then used as the password.
                theValues = decodeValue( theValues );
            } catch( Throwable t ) {
                logStackTrace( t );
            }
            for( int i = 0; i < ds.size(); i++ ) {
                ds.get( i ).setPassword( theValues );
            }
        }

        // Set the generic SQL command - only access the properties, not the
        // database structure, otherwise you will run into a deadlock.
        if((theValues = req.getProperty( "sql" )) != null) {
            // Only one statement starting with select, with, exec, call, {call or {?=call is
            // accepted, and text after the first semicolon must be blank apart from further
            // semicolons. "select * from t;" passes, while "select 1; delete from t" and "update t
            // set a=1" raise SqlNotSelect. The test runs on a trimmed, lower-cased copy, but the
            // original text is handed on.
            String sql = theValues.toLowerCase().trim();
            // one query or call only: a semicolon may end the statement but no further statement may follow it
            if(!sql.startsWith( "select" ) && !sql.startsWith( "with" ) && !sql.startsWith( "exec" )
                  && !sql.startsWith( "call" ) && !sql.startsWith( "{call" )
                    && !sql.startsWith( "{?=call" )
                  || sql.indexOf( ';' ) != -1 && sql.substring( sql.indexOf( ';' ) ).replace( ';', ' ' ).trim().length() > 0) {
                throw ReportExceptionFactory.createReportException( engine, "SqlNotSelect" );
            }
            engine.setSql( theValues );
        }

        // Set the group Field
        if(req.getProperty( "gf" ) != null) {
            engine.setGF( req.getProperty( "gf" ) );
        }

        // A JNDI data source is looked up once per dll name.
        String prop = getDll2( engine, req );
        if(prop != null) {
            // ask, if the ejb lookup is already tried
            Object geState = ejbDatasourceState.get( prop );
            // ge is false only after a failed lookup. For a dll not seen before, the state is set
            // to FALSE before trying, so the first request still tries and, if that fails, later
            // ones skip the lookup; a success overwrites it with TRUE.
            boolean ge = Boolean.FALSE != geState;
            // there is no result so far for this datasource
            if(geState == null) {
                // overwritten, if the datasource is found within the server
                ejbDatasourceState.put( prop, Boolean.FALSE );
            }
            try {
                DataSource source;
                // The lookup runs only with a real connection object, not for plain HTTP (null) or
                // for the Boolean transport markers.
                if(out != null && !(out instanceof Boolean) && ge && prop != null
                                && (source = JndiDataSources.lookup( prop )) != null) {
                    engine.setDataSource( source );
                    ejbDatasourceState.put( prop, Boolean.TRUE );
                }
            } catch( Throwable e ) {
                if(isDetailEnabled()) {
                    logDebug( "No EJB datasource servlet connection: " + e );
                }
            }
        }

        // The full request is stored on the engine before the checker runs, so the checker sees
        // the final property set.
        engine.setUserProperties( req );
        // The user can verify the properties just prior to the
        // report processing if desired.
        if(checker != null) {
            try {
                // A ReportException from the checker stops processing; any other failure is logged
                // and ignored.
                checker.checkProperties( engine, req, conn );
            } catch( ReportException re ) {
                throw re;
            } catch( Throwable t ) {
                logError( "Could not check properties:" );
                logStackTrace( t );
            }
        }

        // A reference state of 2 is reset to 0 before the references are set up again.
        if(engine.referenceState == 2) {
            engine.referenceState = 0;
        }
        engine.initializeReferences();

        // With logData on, an unloaded report has its request properties and engine written to
        // dump files, and applying ends there.
        if(logData && !engine.reportState.isReportLoaded()) {
            writeEngineProperties( req, engine.reportState );
            captureEngine( engine );
            return;
        }
    }

    /**
     * Treats the datasources of the main report and then of each subreport as one numbered
     * sequence. With two main datasources and three in the first subreport, index 3 becomes 3-2=1
     * and returns that subreport's second datasource.
     */
    private static Datasource findDatasource( Engine engine, int i ) {
        DatabaseTables map = engine.reportState.databaseTables;
        if(i < map.getDatasourceCount()) {
            return map.getDatasource( i );
        }
        i -= map.getDatasourceCount();
        // maybe a subreport parameter
        for( int j = 0; engine.reportState.subreports != null && j < engine.reportState.subreports.size(); j++ ) {
            map = engine.reportState.subreports.get( j ).databaseTables;
            if(i < map.getDatasourceCount()) {
                return map.getDatasource( i );
            }
            i -= map.getDatasourceCount();
        }
        return null;
    }

    /**
     * True for eight fixed command ids only.
     */
    protected static boolean isDatabaseCommand( int commandID ) {
        return commandID == 6 || commandID == 11 || commandID == 10 || commandID == 15 || commandID == 9
                || commandID == 14 || commandID == 8 || commandID == 7;
    }

    /**
     * Write a core of compiled engine.
     */
    private static void captureEngine( Engine engine ) {
        // Dumps the engine with no suffix in the file name.
        writeEngineDump( engine, "" );
    }

    /**
     * Write a Core of a compiled engine.
     */
    static void writeEngineDump( Engine e, String prefix ) {
        // Writes the engine to coreFile.<id><prefix>.xml.rpt in the working directory, where id
        // comes from DatabaseCore.describe. A null prefix counts as empty, and failures are only
        // logged.
        if(prefix == null) {
            prefix = "";
        }
        FileOutputStream fos = null;
        try {
            ReportContext ctx = e.reportState;
            String id = DatabaseCore.describe( ctx, true );
            String s = coreFile + "." + id + prefix + ".xml.rpt";
            logMessage( "write engine called: " + s + " file: " + s );
            fos = new FileOutputStream( s );
            RDC.saveEngine( new PrintWriter( new OutputStreamWriter( fos ) ), e );
            fos.close();
        } catch( Throwable t ) {
            logMessage( "Could not capture engine:" );
            logStackTrace( t );
        } finally {
            if(fos != null) {
                try {
                    fos.close();
                } catch( IOException e1 ) {
                    logStackTrace( e1 );
                }
            }
        }
    }

    /**
     * Write the request properties to disk.
     */
    private static void writeEngineProperties( Properties p, ReportContext ctx ) {
        FileOutputStream fos = null;
        try {
            String id = DatabaseCore.describe( ctx, true );
            // Same naming as the engine dump but with the .properties extension, so both files of
            // one run sit side by side.
            String s = coreFile + "." + id + ".properties";
            logMessage( "write properties called: " + s + " file: " + s );
            fos = new FileOutputStream( s );
            // The file name also serves as the comment line that Properties.store writes at the
            // top.
            p.store( new PrintStream( fos ), s );
        } catch( Throwable t ) {
            logMessage( "Could not capture properties:" );
            logStackTrace( t );
        } finally {
            if(fos != null) {
                try {
                    fos.close();
                } catch( IOException e ) {
                    logStackTrace( e );
                }
            }
        }
    }

    /**
     * True only for a Boolean holding false; null and other objects give false. The transport code
     * uses it to tell the false marker from the true one.
     */
    private static final boolean isFalse( Object x ) {
        return x instanceof Boolean && ((Boolean)x).booleanValue() == false;
    }

    /**
     * Writes the content type in the way the transport object asks for. Null means a raw HTTP
     * stream and gets a full response header. A non-Boolean object goes to ContentTypeWriter.
     * Boolean false writes the type string through RemoteInterface, and Boolean true writes
     * nothing.
     */
    public static void writeContentHeader( Object out, OutputStream os, int length, String type ) throws IOException {
        if(out == null) {
            os.write( httpOkHeader );
            writeString( os, type );
            os.write( serverHeader );
            // A length of 0 or less leaves out Content-Length, so the response then ends when the
            // connection closes.
            if(length > 0) {
                os.write( contentLengthHeader );
                writeString( os, String.valueOf( length ) );
                os.write( crlf );
            }
            // The blank line ends the header block.
            os.write( crlf );
        } else if(!(out instanceof Boolean)) {
            ContentTypeWriter.writeContentType( out, type );
        } else if(isFalse( out )) {
            RemoteInterface.writeString( os, type );
        }
    }

    /**
     * Returns true when the cached report failed, after sending an error page instead of the data;
     * callers must then return without writing anything else.
     */
    private static boolean sendFailedReport( Object out, OutputStream os, ReportCacheKey key, Properties req )
            throws Exception {
        Cache cache = Cache.getCache();
        boolean failed = cache.isFailedReport( key );
        if(failed) {
            // Waits for page 1 of the failed report.
            byte[] pageData = cache.getPageAndWait( key, 1 );
            // the first page of a failed report holds the serialized Throwable
            ByteArrayInputStream bais = new ByteArrayInputStream( pageData );
            // Deserialized with the shared class loader so exception classes from added libraries
            // can be resolved.
            ClassLoadingObjectInputStream ois = new ClassLoadingObjectInputStream( bais, classLoader );
            sendEngineError( out, (Throwable)ois.readObject(), os, req );
        }
        return failed;
    }

    /**
     * Answers one request from the cached report behind key. The reply depends on the command:
     * single pages, the page count, the last page, exports, SVG, HTML pages or the group tree. A
     * null stream ends at once, as for scheduled runs; any exception is logged with the request
     * and thrown on, and the stream is always flushed.
     */
    static void writeReportResponse( Object out, final OutputStream os, ReportCacheKey key, Properties req,
            PropertiesChecker check, Object conn ) throws Exception {
        if(os == null) {
            if(isDetailEnabled()) {
                logDebug( "scheduling, toClient canceled (out is null)" );
            }
            return;
        }
        if(isDetailEnabled()) {
            logDebug( "Request Properties:" + req );
        }

        // init takes precedence over cmd, and export_fmt is used only when neither is present;
        // prepareExportFormat usually sets these beforehand.
        String cmd = req.getProperty( "cmd" );
        if(req.getProperty( "init", "" ).length() > 0) {
            cmd = req.getProperty( "init" );
        } else if(cmd == null && req.getProperty( "export_fmt", "" ).length() > 0) {
            cmd = req.getProperty( "export_fmt" );
        }
        String pageStr = req.getProperty( "page" );
        Cache cache = Cache.getCache();
        try {
            // get_pg, rfsh and font all answer with one page; rfsh arrives here after toClient has
            // cleared the cache.
            if(cmd.equals( "get_pg" ) || cmd.equals( "rfsh" ) || cmd.equals( "font" )) {
                // Page numbers start at 1, which is also the default.
                int page = pageStr == null ? 1 : Integer.parseInt( pageStr );
                byte[] pageData;
                try {
                    pageData = cache.getPageAndWait( key, page );
                } catch( PageOutOfRangeException pe ) {
                    if(isDetailEnabled()) {
                        logDebug( pe );
                    }
                    // A page past the end is answered with the last page instead of an error.
                    pageData = cache.getPageAndWait( key, pe.getPageCount() );
                } catch( KeyNotFoundException ke ) {
                    // A vanished key makes getKey rebuild the report before the page is asked for
                    // again.
                    ReportCacheKey newKey = cache.getKey( req, check, conn );
                    if(isDetailEnabled()) {
                        logDebug( "KeyNotFound\n" + key + "\n" + newKey );
                    }
                    try {
                        pageData = cache.getPageAndWait( key, page );
                    } catch( PageOutOfRangeException pe ) {
                        pageData = cache.getPageAndWait( key, pe.getPageCount() );
                    }
                }
                if(pageData == null && isDetailEnabled()) {
                    logDebug( "pageData is NULL: " + req );
                }
                // Checked after the page fetch, which waits for the report; a failed report gets
                // the error page instead of its data.
                if(sendFailedReport( out, os, key, req )) {
                    return;
                }
                writeContentHeader( out, os, pageData.length, req.getProperty( "content",
                        "application/crystalclear" ) );
                if(out != null) {
                    os.write( pageData );
                } else {
                    writeBytes( os, pageData );
                }
            } else if(cmd.equals( "get_pg_count" )) {
                // -1 is sent when a ReportException prevents a count.
                int page = -1;
                try {
                    // Retries until the count is known; each KeyNotFoundException makes getKey
                    // rebuild the report.
                    while(true) {
                        try {
                            page = cache.getPageCountAndWait( key );
                            break;
                        } catch( KeyNotFoundException ke ) {
                            cache.getKey( req, check, conn );
                        }
                    }
                } catch( ReportException e1 ) {
                    // the page count stays -1
                }
                try {
                    // Unlike intToBytes, the count goes out most significant byte first: 300
                    // becomes 00 00 01 2C and -1 becomes FF FF FF FF.
                    byte[] tmp = new byte[4];
                    tmp[0] = (byte)(page >> 24); // Writes bytes big endian
                    tmp[1] = (byte)(page >> 16);
                    tmp[2] = (byte)(page >> 8);
                    tmp[3] = (byte)(page);
                    writeContentHeader( out, os, 4, "application/crystalclear" );
                    if(out != null) {
                        os.write( tmp );
                    } else {
                        writeBytes( os, tmp );
                    }
                } catch( Exception e ) {
                }
            } else if(cmd.equals( "get_lpg" )) {
                byte[] pageData = null;
                while(true) {
                    try {
                        // The last page is found by asking for the page count first; both calls
                        // wait for the report as needed.
                        pageData = cache.getPageAndWait( key, cache.getPageCountAndWait( key ) );
                        break;
                    } catch( KeyNotFoundException ke ) {
                        cache.getKey( req, check, conn );
                    }
                }
                if(sendFailedReport( out, os, key, req )) {
                    return;
                }
                writeContentHeader( out, os, pageData.length, req.getProperty( "content",
                        "application/crystalclear" ) );
                writeBytes( os, pageData );
            } else if(cmd.equals( "export" )) {
                // Each export format has its own default MIME type, which the request's content
                // property overrides; all of them go through writeExport.
                String contentType = req.getProperty( "content", "application/crystalclear" );
                writeExport( out, os, key, contentType, pageStr, req );
            } else if(cmd.equals( "pdf" )) {
                String contentType = req.getProperty( "content", "application/pdf" );
                writeExport( out, os, key, contentType, pageStr, req );
            } else if(cmd.equals( "ps" ) || cmd.equals( "ps2" ) || cmd.equals( "ps3" )) {
                String contentType = req.getProperty( "content", "application/ps" );
                writeExport( out, os, key, contentType, pageStr, req );
            } else if(cmd.equals( "rtf" )) {
                String contentType = req.getProperty( "content", "application/msword" );
                writeExport( out, os, key, contentType, pageStr, req );
            } else if(cmd.equals( "xls" )) {
                String contentType = req.getProperty( "content", "application/vnd.ms-excel" );
                writeExport( out, os, key, contentType, pageStr, req );
            } else if(cmd.startsWith( "csv" )) {
                String contentType = req.getProperty( "content", "text/x-comma-separated-values" );
                writeExport( out, os, key, contentType, pageStr, req );
            } else if(cmd.equals( "data" )) {
                String contentType = req.getProperty( "content", "text/x-comma-separated-values" );
                writeExport( out, os, key, contentType, pageStr, req );
            } else if(cmd.equals( "xml" )) {
                String contentType = req.getProperty( "content", "text/xml; charset=UTF-8" );
                writeExport( out, os, key, contentType, pageStr, req );
            } else if(cmd.equals( "txt" )) {
                String contentType = req.getProperty( "content", "text/plain" );
                writeExport( out, os, key, contentType, pageStr, req );
            } else if(cmd.equals( "jra" )) {
                String contentType = req.getProperty( "content", "application/jra" );
                writeExport( out, os, key, contentType, pageStr, req );
            } else if(cmd.equals( "jar" )) {
                String contentType = req.getProperty( "content", "application/java-archive" );
                writeExport( out, os, key, contentType, pageStr, req );
            } else if(cmd.equals( "svg" )) {
                // Without a page the reply is an HTML page that embeds the SVG pages and carries
                // the request's prompt values in its URLs; with a page it is that single SVG page.
                byte[] pageData = null;

                // wait here for the finished cache (all pages are built in background)
                cache.getPageAndWait( key, 1 );

                // A failed report is forced to page 1, where its serialized error is kept, so
                // sendFailedReport below can send the error page.
                if(cache.isFailedReport(key)) {
                	pageStr="1";
                }
                if(pageStr != null) {
                    int page = Integer.parseInt( pageStr );
                    loop: while(true) {
                        try {
                            pageData = cache.getPageAndWait( key, page );
                            break loop;
                        } catch( KeyNotFoundException ke ) {
                            cache.getKey( req, check, conn );
                        }
                    }
                } else {
                    // Builds "&promptX=value" pairs with URL-encoded values, so prompt1 with "a b"
                    // becomes "&prompt1=a+b".
                    String url = "";
                    Enumeration keys = req.keys();
                    while(keys.hasMoreElements()) {
                        String k = (String)keys.nextElement();
                        if(k.startsWith( "prompt" )) {
                            url += "&" + k;
                            url += "=" + URLEncoder.encode( req.getProperty( k ), "UTF8" );
                        }
                    }
                    String context = req.getProperty( "context" );
                    String baseUrl;
                    // The base URL is http_server_base when given, otherwise the server port plus
                    // the context and a '?'.
                    if(req.getProperty( "http_server_base" ) != null) {
                        baseUrl = req.getProperty( "http_server_base" );
                    } else {
                        baseUrl = req.getProperty( "http_server_port" ) + ( context == null ? "" : context + '?' );
                    }
                    pageData = SvgExporter.buildSvgPage( "\"" + url + "\"", baseUrl );
                }
                if(sendFailedReport( out, os, key, req )) {
                    return;
                }
                // HTML when no page was named, SVG otherwise.
                writeContentHeader( out, os, pageData.length, pageStr == null ? "text/html; charset=UTF-8"
                        : "image/svg+xml" );
                writeBytes( os, pageData );
            } else if(cmd.equals( "htm" ) || cmd.equals( "html" )) {
                int page;
                int last;
                // A page name "N.htm" or "N.png" maps to report page N+1: "3.htm" gives 4, while
                // ".htm" and a missing page give 1. A name with neither extension is logged and
                // nothing is sent.
                if(pageStr == null) {
                    page = 1;
                } else if((last = pageStr.indexOf( ".htm" )) == -1 && (last = pageStr.indexOf( ".png" )) == -1) {
                    logWarning( "HTML Export page not found: " + pageStr );
                    return;
                } else if(last == 0) {
                    page = 1;
                } else {
                    page = Integer.parseInt( pageStr.substring( 0, last ) ) + 1;
                }
                byte[] pageData = null;
                loop: while(true) {
                    try {
                        pageData = cache.getPageAndWait( key, page );
                    } catch( KeyNotFoundException ke ) {
                        cache.getKey( req, check, conn );
                        continue loop;
                    }
                    if(sendFailedReport( out, os, key, req )) {
                        return;
                    }
                    // page layout: int32 length of a leading block, the block,
                    // int32 length of the HTML data, the HTML data (little endian)
                    int skipLength = (pageData[0] & 255) + ((pageData[1] & 255) << 8) + ((pageData[2] & 255) << 16)
                            + ((pageData[3] & 255) << 24);
                    // A leading block length of -1 means the page has no data; nothing is sent.
                    if(skipLength == -1) {
                        logWarning( "Data not found : page=" + pageStr );
                        return;
                    }
                    // Skips the four-byte length and the leading block: with a 10-byte block the
                    // HTML length is read at offset 14 and the HTML starts at 18.
                    int dataFrom = 4 + skipLength;
                    int dataLength = (pageData[dataFrom + 0] & 255) + ((pageData[dataFrom + 1] & 255) << 8)
                            + ((pageData[dataFrom + 2] & 255) << 16) + ((pageData[dataFrom + 3] & 255) << 24);
                    if(dataLength == -1) {
                        logWarning( "Data not found : page=" + pageStr );
                        return;
                    }
                    dataFrom += 4;

                    writeContentHeader( out, os, dataLength, req.getProperty( "content", "text/html; charset=UTF-8" ) );
                    // Only the HTML part of the cached page is sent, starting after its length
                    // field.
                    writeChunked( os, pageData, dataFrom, dataLength );
                    break loop;
                }
            } else if(cmd.equals( "get_grouptree" )) {
                // The grouptree value is itself a parameter string, parsed into its own
                // Properties.
                String param = req.getProperty( "grouptree", "" );
                Properties gp = new Properties();
                parseReportUrlParams( param, gp, false );

                // get the type ( group, drilldown or subreport )
                String val = gp.getProperty( "type", "3" );
                // type defaults to 3 and instance to -1; non-numeric values throw
                // NumberFormatException.
                int type = Integer.valueOf( val ).intValue();

                // get the instance used
                val = gp.getProperty( "instance", "-1" );
                int instance = Integer.valueOf( val ).intValue();

                // subreport correction
                if(type == 2) {
                    String sub = req.getProperty( "subreport", "" );
                    Properties sp = new Properties();
                    parseReportUrlParams( sub, sp, false );
                    // For type 2 the subreport's instance, default 0, is subtracted, so the tree
                    // is addressed relative to that subreport.
                    int subrep = Integer.valueOf( sp.getProperty( "instance", "0" ) ).intValue();
                    instance -= subrep;
                }

                // Waits until the group tree for that instance and type is available in the cache.
                byte[] data = cache.getGroupTreeAndWait( key, instance, type );
                writeContentHeader( out, os, data.length, req.getProperty( "content", "application/crystalclear" ) );
                writeBytes( os, data );
            } else {
                // Any other command becomes a ReportException carrying the localized "Unknown
                // command" text.
                throw new ReportException( Engine.defaultMsg.getMsg( "Unknown command" )
                        + ": " + cmd, Msg.getMsgNumber( "Unknown command" ) );
            }
            logMessage( "End of toClient" );
        } catch( Exception e ) {
            // The request is logged so the failing parameters can be seen, then the exception goes
            // to the caller.
            logWarning( String.valueOf( req ) );
            throw e;
        } finally {
            if(os != null) {
                os.flush();
            }
        }
    }

    /**
     * Write a report export to the client.
     * 
     * @param out
     *            The connection info, or null for a plain HTTP response.
     * @param os
     *            The data output stream.
     * @param key
     *            The cache key for caching.
     * @param mimeType
     *            The MIME type (content)
     * @param pageStr
     *            The page number requested, or null for all pages.
     * @param req
     *            The request properties.
     */
    private static void writeExport( Object out, OutputStream os, ReportCacheKey key, String mimeType, String pageStr,
            Properties req ) throws Exception {
        // Sends an export while holding the cache lock on key, released in finally even when
        // sending fails. Without a page it sends every page in order; with a page, only that one.
        Cache cache = Cache.getCache();
        try {
            cache.lock( key );
            if(pageStr == null) {
                // Waiting for the total size also waits for the report, so the failure check right
                // after sees its final state.
                int totalSize = cache.getTotalPageSizeAndWait( key );
                if(sendFailedReport( out, os, key, req )) {
                    return;
                }
                int totalPageCount = cache.getPageCountAndWait( key );
                // An SVG export is sent as a bundle: a header from SvgExporter, one named entry
                // "1.svg", "2.svg" and so on per page, and a closing length of -1.
                if("svg".equals( req.getProperty( "export_fmt" ) )) {
                    ByteArrayOutputStream imgOut = new ByteArrayOutputStream();
                    String file = req.getProperty( "file" );
                    // Cuts the base name out of the file property: "reports/sales.svg" gives
                    // "sales". A missing file property, or one without a dot, throws.
                    String file_base = file.substring( file.lastIndexOf( "/" ) + 1, file.lastIndexOf( "." ) );
                    imgOut.write( SvgExporter.buildSvgBundle( totalPageCount, true, file_base ) );
                    for( int page = 1; page <= totalPageCount; page++ ) {
                        byte[] pageData = cache.getPageAndWait( key, page );
                        writeNamedBytes( imgOut, page + ".svg", pageData );
                    }
                    imgOut.write( intToBytes( -1 ) );
                    // The bundle is built in memory first so its length can go into the header.
                    writeContentHeader( out, os, imgOut.toByteArray().length, mimeType );
                    os.write( imgOut.toByteArray() );
                } else {
                    // Content-Length is the precomputed sum of all page sizes, so the pages can be
                    // streamed one by one without buffering.
                    writeContentHeader( out, os, totalSize, mimeType );
                    for( int page = 1; page <= totalPageCount; page++ ) {
                        byte[] pageData = cache.getPageAndWait( key, page );
                        writeBytes( os, pageData );
                    }
                }
            } else {
                // A single page is sent only when the report did not fail.
                int page = Integer.parseInt( pageStr );
                byte[] pageData = cache.getPageAndWait( key, page );
                if(!sendFailedReport( out, os, key, req )) {
                    writeContentHeader( out, os, pageData.length, mimeType );
                    writeBytes( os, pageData );
                }
            }
        } finally {
            cache.unlock( key );
        }
    }

    /**
     * Same transport dispatch as writeContentHeader, followed by the data. Unlike the other
     * writers it catches and logs every failure, so callers are not told when sending failed.
     */
    private static void writeHeaderAndBytes( Object out, OutputStream os, byte[] data, String contentType ) {
        try {
            if(out == null) {
                writeContentHeader( out, os, data.length, contentType );
            } else if(!(out instanceof Boolean)) {
                ContentTypeWriter.writeContentType( out, contentType );
            } else if(isFalse( out )) {
                RemoteInterface.writeString( os, contentType );
            }
            os.write( data );
        } catch( Throwable t ) {
            logStackTrace( t );
        }
    }

    /**
     * Parse the HTTP query string. Line breaks are treated as parameter
     * separators.
     * 
     * @param query
     *            The query string.
     */
    static void parseQueryString( String query, Properties req, boolean check ) {
        // CR and LF count as separators just like '&', so a multi-line body parses like a query
        // string.
        parseParams( query.replace( '\n', '&' ).replace( '\r', '&' ), req, check );
    }

    /**
     * Reads a report URL whose first segment may be the report name: "sales.rpt?init=pdf&page=2"
     * sets report=sales.rpt, init=pdf and page=2, because '?' is treated like '&'. If the first
     * segment holds '=', it is parsed as an ordinary parameter instead. Null or empty input leaves
     * req unchanged.
     */
    public static void parseReportUrlParams( String url, Properties req, boolean check ) {
        if(url == null || url.length() == 0) {
            return;
        }
        // replace queryfile definition char
        url = url.replace( '?', '&' );
        int ampi;
        String report;
        if((ampi = url.indexOf( '&' )) == -1) {
            report = url;
        } else {
            report = url.substring( 0, url.indexOf( '&' ) );
        }
        // check the option for '='
        if(report.indexOf( '=' ) != -1) {
            parseParams( url, req, check );
        } else {
            // With no '&' at all, indexOf gives -1, so the whole URL is parsed again, which adds
            // nothing because it holds no '='.
            req.put( "report", report );
            parseParams( url.substring( url.indexOf( '&' ) + 1 ), req, check );
        }
    }

    /**
     * Returns the report name out of the context or report property
     * 
     * @param req
     *            properties
     * @return report extension
     */
    static String resolveReportName( Properties req ) {
        // Returns the lower-cased extension of the report name, taking the name from context when
        // report is missing. Export extensions rewrite the request: the context "/sales.pdf"
        // becomes report "sales.rpt" with init "pdf" and returns "rpt". Names without a dot, and
        // requests with neither key, return "".
        String rep = (String)req.get( "report" );
        if(rep == null) {
            // context is moved into report and removed, so later code finds the name under report.
            rep = (String)req.get( "context" );
            if(rep == null) {
                return "";
            }
            // need report now instead context
            if(rep.startsWith( "/" )) {
                rep = rep.substring( 1 );
            }
            req.put( "report", rep );
            req.remove( "context" );
        }
        // lastIndexOf, so only the final extension counts: "a.b.pdf" yields "pdf".
        int tri = rep.lastIndexOf( '.' );
        if(tri < 0) {
            return "";
        }
        String suffix = rep.substring( tri + 1 ).toLowerCase();
        if(suffix.equals( "pdf" ) || suffix.equals( "htm" ) || suffix.equals( "html" ) || suffix.equals( "rtf" )
                || suffix.equals( "xls" ) || suffix.equals( "svg" ) || suffix.equals( "csv" )
                || suffix.equals( "txt" ) || suffix.equals( "ps" )
                || suffix.equals( "ps2" )
                || suffix.equals( "ps3"
                ) ) {
            // transform report name and set format as suffix
            req.put( "init", suffix );
            // Keeps the name up to and including the dot and appends "rpt".
            req.put( "report", rep.substring( 0, rep.length() - suffix.length() ) + "rpt" );
            return "rpt";
        }
        return suffix;
    }

    /**
     * just parses one line of key value pairs..
     * 
     * @param query
     *            The query string.
     */
    static void parseParams( String query, Properties req, boolean check ) {
        // Splits on '&' and stores each key=value pair, with the key lower-cased and both parts
        // passed through decodeUrlValue. Elements without '=' are ignored, and a later duplicate
        // overwrites an earlier one, so "a=1&B=2&c" gives a=1 and b=2.
        int marker = 0;
        int scanpos;
        while((scanpos = query.indexOf( '&', marker )) != -1) {
            String element = query.substring( marker, scanpos );
            int equ = element.indexOf( '=' );
            if(equ != -1) {
                String t = element.substring( 0, equ ).toLowerCase();
                String v = element.substring( equ + 1 );
                String token = ServerStringUtils.decodeUrlValue( t );
                String value = ServerStringUtils.decodeUrlValue( v );
                // The duplicate warning is only logged when check is set and the detail level is
                // on.
                if((req.get( token ) != null) && check && isDetailEnabled()) {
                    logDebug( "Warning, the following property has been specified at least twice: " + token );
                }
                req.put( token, value );
            }
            marker = scanpos + 1;
        }
        // The text after the last '&', or the whole query if there is none, is handled the same
        // way.
        String element = query.substring( marker );
        int equ = element.indexOf( '=' );
        if(equ != -1) {
            String t = element.substring( 0, equ ).toLowerCase();
            String v = element.substring( equ + 1 );
            String token = ServerStringUtils.decodeUrlValue( t );
            String value = ServerStringUtils.decodeUrlValue( v );

            if(isLoggingEnabled() && (req.get( token ) != null) && check && isDetailEnabled()) {
                logDebug( "Warning, the following property has been specified at least twice: " + token );
            }
            req.put( token, value );
        }
    }

    /**
     * Returns the relevant parameters to be hashed.
     * 
     * @param req
     *            The request parameters
     * @return the relevant parameters as string
     */
    static String getRelevantParams( Properties req ) {
        return getRelevantParamsNoSort( req );
    }

    static void setServerPort( Properties req, String port ) {
        port = req.getProperty( "http_server_port", port );
        // select everything until "://"
        String portPrefix = port.substring( 0, port.indexOf( ":" ) + 3 );
        String portTemp = port.substring( port.indexOf( ":" ) + 3 );
        // without a further ":" the server name does not contain a port number
        String server = portPrefix + portTemp, port_temp = null;
        // This colon is searched only after the "://", so it can only come before a port number.
        if(portTemp.lastIndexOf( ":" ) != -1) { // then there is a port number
            port_temp = portPrefix + portTemp.substring( 0, portTemp.lastIndexOf( ":" ) );
        }
        String serverName = port_temp == null ? server : port_temp;
        req.put( "http_server_port", server );
        req.put( "http_server", serverName );
    }

    /**
     * Write the HTML error page (JPS + HTTP)
     */
    static void sendEngineError( Object out, Throwable e, OutputStream os, Properties req ) {
        // Logs the error and its stack trace, then sends the page built by ErrorPageBuilder with
        // the content type it picks for the request; failures while sending are logged, never
        // thrown.
        logError( "sending engine message: " + e );
        logStackTrace( e );
        try {
            writeHeaderAndBytes( out, os, ErrorPageBuilder.buildErrorPage( e, req ), ErrorPageBuilder.getContentType( req ) );
            os.flush();
        } catch( Exception e1 ) {
            logError( "Could not send engine error page" );
            logStackTrace( e1 );
        }
    }

    /**
     * Cuts the text at the first line break and at the given width.
     */
    static String truncateToWidth( String text, FontMetrics metrics, int maxWidth ) {
        // Cuts at the first newline unless it is the first character, then keeps characters while
        // their summed widths stay within maxWidth. With 7-pixel characters and a limit of 20, the
        // running widths 7, 14 and 21 keep two characters. Null comes back as null.
        if(text != null) {
            int newline;
            if((newline = text.indexOf( "\n" )) > 0) {
                text = text.substring( 0, newline );
            }
            int width = 0;
            for( int i = 0; i < text.length(); i++ ) {
                if((width += metrics.charWidth( text.charAt( i ) )) > maxWidth) {
                    return text.substring( 0, i );
                }
            }
        }
        return text;
    }

    /**
     * Stops the pool, contexts, cache, socket listener and scheduler, then clears the flag
     * initialize uses as its guard, so a later initialize runs again in full.
     */
    static synchronized void shutdown() {
        ConnectionPool.shutdown();
        ReportContext.shutdown();
        Cache.shutdown();
        ReportSocket.listener.shutdown();
        Scheduler.getInstance().stop();
        License.setLicenseOk( false );
    }

    /**
     * Reads the configuration and initializes logging, caches, class loader and
     * the other global settings. Runs only once until shutdown.
     */
    public static synchronized void initialize() {
        // The License "ok" flag serves as the run-once guard. It is set before the work, so a
        // second caller returns at once, even if setup failed part-way.
        if(License.isLicenseOk()) {
            return;
        }
        License.setLicenseOk( true );
        try {
            // The default message bundle is loaded first so error texts are available during the
            // rest of setup.
            Engine.defaultMsg = (Msg)ResourceBundle.getBundle( "com.inet.report.i18n.Msg" );
        } catch( Throwable t ) {
            logStackTrace( t );
        }
        // The bundled and classpath locations come first, then the file beside the jar from
        // findUserConfigFile, then the home and working directories.
        if(propertiesUrl == null) {
            loadConfigProperties();
        }
        if(propertiesUrl == null) {
            File file = findUserConfigFile();
            try {
                if(file != null) {
                    // Builds a file URL from the path found beside the jar.
                    propertiesUrl = new URL( "file", "", file.toString() );
                }
            } catch( Throwable t ) {
                propertiesUrl = null;
            }
            InputStream is = null;
            try {
                if(propertiesUrl != null) {
                    is = propertiesUrl.openStream();
                }
            } catch( Throwable t ) {
            }
            try {
                if(is != null) {
                    configUrl = propertiesUrl;
                    configProperties.load( is );
                    is.close();
                }
            } catch( Throwable t ) {
                propertiesUrl = null;
            }
            // loadUserConfigProperties only looks further while propertiesUrl is still null.
            loadUserConfigProperties();
        }
        try {
            // The configuration may name its own location under the properties-file key; when it
            // does, configUrl is replaced, which changes where findFile looks.
            String configFile = configProperties.getProperty( "crystalclear.properties" );
            try {
                // A missing setting throws inside and is ignored, keeping configUrl as it was.
                configUrl = new URL( "file:" + configFile.replace( '\\', '/' ) );
            } catch( Throwable t ) {
            }
            // log.file receives the engine log and, with log.driver on, the JDBC driver log;
            // without a file both go to standard output. With a file given but both switched off,
            // both logs are disabled.
            String logFile = configProperties.getProperty( "log.file" );
            boolean logDriver = getBooleanProperty( configProperties, "log.driver", false );
            boolean logEngine = "true".equalsIgnoreCase( configProperties.getProperty( "log.engine", "true" ) );
            // log.level defaults to 3; a non-numeric value throws and, through the catch below,
            // skips the rest of the log setup.
            Log.setLogLevel( Integer.parseInt( configProperties.getProperty( "log.level", "3" ) ) );
            if(logFile != null && logFile.length() > 0) {
                try {
                    if(!logDriver && !logEngine) {
                        DriverManager.setLogWriter( null );
                        Engine.setLogStream( null );
                    } else {
                        // Creates the log file's parent directories so the stream can open; driver
                        // and engine logs share that one stream.
                        new File( logFile ).getAbsoluteFile().getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream( logFile );
                        if(logDriver) {
                            DriverManager.setLogWriter( new PrintWriter( fos ) );
                        }
                        Engine.setLogStream( logEngine ? new PrintStream( fos ) : null );
                    }
                } catch( Throwable t ) {
                    System.err.println( "Could not create log stream to file: " + logFile );
                    logStackTrace( t );
                }
            } else {
                if(logDriver) {
                    DriverManager.setLogWriter( new PrintWriter( System.out ) );
                }
                Engine.setLogStream( logEngine ? System.out : null );
            }
        } catch( Throwable t ) {
            logStackTrace( t );
        }
        // The application setting goes to License, and the info it returns is logged further down.
        String applicationInfo = License.setApplication( configProperties.getProperty( "application", "" ) );
        Chart.initChart();
        License.setLicenseKey( configProperties.getProperty( License.licenseKeyProperty, "" ).trim() );
        coreFile = configProperties.getProperty( "coreFile", coreFile );
        // Any logData value other than "false" turns dumping on.
        logData = !configProperties.getProperty( "logData", "false" ).equals( "false" );
        // Both the lower and upper camel spellings are read; either one being "true" enables the
        // flag.
        useNativeFonts = configProperties.getProperty( "useNativeFonts", "false" ).trim().equalsIgnoreCase( "true" )
                || configProperties.getProperty( "UseNativeFonts", "false" ).trim().equalsIgnoreCase( "true" );
        useSetPageDevice = configProperties.getProperty( "useSetPageDevice", "false" ).trim().equalsIgnoreCase( "true" )
                || configProperties.getProperty( "UseSetPageDevice", "false" ).trim().equalsIgnoreCase( "true" );
        useImageCompression = configProperties.getProperty( "useImageCompression", "false" ).trim().equalsIgnoreCase( "true" )
                || configProperties.getProperty( "UseImageCompression", "false" ).trim().equalsIgnoreCase( "true" );
        int licenseType = License.getLicenseType();
        // Only license types 1 to 3 may choose a cache type; all others use the memory cache.
        if(licenseType > 0 && licenseType < 4) {
            cacheType = getIntProperty( configProperties, "cache.type", 0 );
        } else {
            cacheType = 0;
        }
        // Any value other than "false" enables the client locale.
        useClientLocale = !configProperties.getProperty( "useClientLocale", "false" ).trim().equalsIgnoreCase( "false" );
        if(useClientLocale) {
            addKeyParameter( "locale" );
        }
        // A restricted license turns the metadata cache off whatever the configuration says.
        boolean metaDataCache = getBooleanProperty( configProperties, "metaDataCache.enabled", false );
        if(License.isRestricted()) {
            metaDataCache = false;
        }
        Database.metaDataCacheEnabled = metaDataCache;
        long metaDataTimeout = getLongProperty( configProperties, "metaDataCache.timeout", 10L );
        // The timeout is configured in minutes: the default 10 becomes 600000 ms, and 0 or less
        // becomes -1.
        if(metaDataTimeout < 1L) {
            Database.metaDataCache.setTimeout( -1L );
        } else {
            Database.metaDataCache.setTimeout( metaDataTimeout * 60000L );
        }
        if(metaDataCache) {
            // The listener only logs cache events at detail level.
            Database.metaDataCache.setListener( new MetaDataCacheListener() {
                public final void keyAdded( Object key ) {
                    if(isDetailEnabled()) {
                        logDebug( "[METADATACACHE] added key: " + key.toString() );
                    }
                }

                public final void keyRemoved( Object key ) {
                    if(isDetailEnabled()) {
                        logDebug( "[METADATACACHE] removed key: " + key.toString() );
                    }
                }

                public final void keyTimedOut( Object key ) {
                    if(isDetailEnabled()) {
                        logDebug( "[METADATACACHE] timed out key: " + key.toString() );
                    }
                }
            } );
        }
        // The environment report below runs only while logging is enabled; each entry has its own
        // try so one failing property does not stop the rest.
        if(isLoggingEnabled()) {
            String productName = License.getProductName();
            logMessage( "\n" + productName + " version:      " + Engine.getVersion() );
            String licenseKey = configProperties.getProperty( License.licenseKeyProperty, "" );
            // Longer license keys are logged as their first 23 characters plus "...".
            if(licenseKey.length() > 23) {
                licenseKey = licenseKey.substring( 0, 23 ) + "...";
            }
            logMessage( "\n" + productName + " license:      " + getLicenseName() + " - " + licenseKey + "\n" );
            if(!License.isLicensed( propertiesUrl != null, 0 ) || License.isLicensed( propertiesUrl != null, 0 )
                    && ((License.getLicenseFlags() & 0xf) == 3 || (License.getLicenseFlags() & 0xf) == 2)) {
                try {
                    logMessage( "License Key:                      "
                            + configProperties.getProperty( License.licenseKeyProperty, "" ) + "\n" );
                } catch( Throwable t ) {
                }
            }
            try {
                logMessage( applicationInfo.toString() );
            } catch( Exception e ) {
            }
            try {
                logMessage( "Number of processors available:   " + License.getProcessorCount() );
            } catch( Exception e ) {
            }
            try {
                logMessage( "Operating system name:            " + System.getProperty( "os.name" ) + " "
                        + System.getProperty( "os.version" ) + " (" + System.getProperty( "os.arch" ) + ")" );
            } catch( Throwable t ) {
            }
            try {
                logMessage( "OS patch:                         " + System.getProperty( "sun.os.patch.level" ) );
            } catch( Throwable t ) {
            }
            try {
                logMessage( "CPU:                              " + System.getProperty( "sun.cpu.isalist" ) );
            } catch( Throwable t ) {
            }
            try {
                logMessage( "Java Runtime Environment vendor:  " + System.getProperty( "java.vendor" ) );
            } catch( Throwable t ) {
            }
            try {
                logMessage( "Java Runtime Environment version: " + System.getProperty( "java.version" ) );
            } catch( Throwable t ) {
            }
            try {
                logMessage( "Name of JIT compiler:             " + System.getProperty( "java.compiler" ) );
            } catch( Throwable t ) {
            }
            try {
                logMessage( "Java Virtual Machine name:        " + System.getProperty( "java.vm.name" ) );
            } catch( Throwable t ) {
            }
            try {
                logMessage( "Java Virtual Machine version:     " + System.getProperty( "java.vm.version" ) );
            } catch( Throwable t ) {
            }
            try {
                logMessage( "Java Virtual Machine info:        " + System.getProperty( "java.vm.info" ) );
            } catch( Throwable t ) {
            }
            try {
                logMessage( "Java class format version:        " + System.getProperty( "java.class.version" ) );
            } catch( Throwable t ) {
            }
            try {
                logMessage( "Java class path:                  " + System.getProperty( "java.class.path" ) );
            } catch( Throwable t ) {
            }
            try {
                logMessage( "Java library path:                " + System.getProperty( "java.library.path" ) );
            } catch( Throwable t ) {
            }
            try {
                logMessage( "Java default temp dir:            " + System.getProperty( "java.io.tmpdir" ) );
            } catch( Throwable t ) {
            }
            try {
                logMessage( "Java extension directory:         " + System.getProperty( "java.ext.dirs" ) );
            } catch( Throwable t ) {
            }
            try {
                // Maximum heap in whole megabytes through integer division.
                long maxMemory = Runtime.getRuntime().maxMemory() / 1024L / 1024L;
                logMessage( "Maximum memory:                   " + memoryFormat.format( maxMemory ) );
            } catch( Throwable t ) {
            }
            try {
                logMessage( "File encoding:                    " + System.getProperty( "file.encoding" ) );
            } catch( Throwable t ) {
            }
            try {
                logMessage( "AWT headless property:            " + System.getProperty( "java.awt.headless" ) );
            } catch( Throwable t ) {
            }
            try {
                logMessage( "User region:                      " + System.getProperty( "user.region" ) );
            } catch( Throwable t ) {
            }
            try {
                logMessage( "User timezone:                    " + System.getProperty( "user.timezone" ) );
            } catch( Throwable t ) {
            }
            try {
                logMessage( "Default locale:                   " + Locale.getDefault().toString() );
            } catch( Throwable t ) {
            }
            try {
                logMessage( "User home directory:              " + System.getProperty( "user.home" ) );
            } catch( Throwable t ) {
            }
            try {
                logMessage( "User's current working directory: " + System.getProperty( "user.dir" ) );
            } catch( Throwable t ) {
            }
            try {
                logMessage( "Current time:                     " + Calendar.getInstance().getTime() );
            } catch( Throwable t ) {
            }
            try {
                logMessage( "Current config file:              "
                        + (configUrl == null ? "<not loaded>" : configUrl.toString()) );
                logMessage( "Cache type:                       " + getCacheTypeName( cacheType ) + "\n" );
            } catch( Throwable t ) {
            }
            // The full configuration is listed only at detail level, through listProperties.
            if(isDetailEnabled()) {
                listProperties( configProperties, "global config" );
            }
        }
        logMessage( "Begin checking environment..." );
        // Terminates the JVM with status 1 when the running Java is older than 1.4.
        checkJavaVersion( 1.4 );
        logMessage( "If an error occurs while checking or Example Reports hangs, then please read the Example Reports FAQ at: http://docs.example/FAQ/FAQ_Guidelines.htm#DeployUnix" );
        Image image = null;
        try {
            // Creating a 1x1 image tests whether the graphics environment works; a failure is only
            // reported.
            image = ImageUtils.createImage( 1, 1 );
        } catch( Throwable t ) {
            logStackTrace( t );
        }
        if(image == null) {
            logInfo( "\nCould not initialize the graphical environment.  Please read the FAQ \"Cannot initialize the graphical environment.\" at: http://docs.example/FAQ/FAQ_Errors.htm#InitializeGraphicalEnvironment" );
        }
        logMessage( "... done checking environment.\n" );
        // A new updateable loader replaces the current one here, so the libraries added below go
        // to a fresh loader.
        if(classLoader instanceof UpdateableClassLoader) {
            initClassLoader();
        }
        // Ends the recording of added libraries: the collected list is logged and dropped, so the
        // library directories added next are not recorded.
        detachClassLoaderListener();
        addLibraryDirectories();
        try {
            // nested property sets are given as "key=value&key=value"
            Enumeration names = configProperties.propertyNames();
            // Every value whose key contains ".properties" and is still a string becomes nested
            // Properties, with '&' read as a line break, so "a=1&b=2" gives a=1 and b=2. Values
            // already converted by an earlier run are skipped because they are no longer strings.
            while(names.hasMoreElements()) {
                String name;
                Object value;
                if((name = (String)names.nextElement()).indexOf( ".properties" ) != -1
                        && (value = configProperties.get( name )) instanceof String) {
                    Properties nested = new Properties();
                    // StringBufferInputStream takes the low byte of each char.
                    nested.load( new StringBufferInputStream( ((String)value).replace( '&', '\n' ) ) );
                    configProperties.put( name, nested );
                }
            }
            // With neither key present the group tree defaults to true; otherwise it is true only
            // if one of them says "true".
            hasGroupTree = configProperties.getProperty( "hasgrouptree" ) == null
                    && configProperties.getProperty( "hasGroupTree" ) == null ? true
                    : configProperties.getProperty( "hasgrouptree", "false" ).trim().equalsIgnoreCase( "true" )
                    || configProperties.getProperty( "hasGroupTree", "false" ).trim().equalsIgnoreCase( "true" );
            if(configProperties.getProperty( "compressedpdf" ) == null && configProperties.getProperty( "compressedPdf" ) == null
                    && configProperties.getProperty( "CompressedPdf" ) == null
                    && configProperties.getProperty( "CompressedPDF" ) == null) {
                compressedPdf = true;
            } else {
                compressedPdf = configProperties.getProperty( "compressedpdf", "false" ).trim().equalsIgnoreCase( "true" )
                        || configProperties.getProperty( "compressedPdf", "false" ).trim().equalsIgnoreCase( "true" )
                        || configProperties.getProperty( "CompressedPdf", "false" ).trim().equalsIgnoreCase( "true" )
                        || configProperties.getProperty( "CompressedPDF", "false" ).trim().equalsIgnoreCase( "true" );
            }
        } catch( Throwable t ) {
            logStackTrace( t );
        }
        try {
            // Reset first, so a failure below leaves bundle lookup disabled.
            resourceBundles = null;
            languageResource = configProperties.getProperty( "LanguageResource" );
            if(languageResource != null && languageResource.length() > 0) {
                // The default locale's bundle is loaded at once through the shared loader;
                // getResourceBundle adds other locales on demand.
                ResourceBundle bundle = ResourceBundle.getBundle( languageResource, Locale.getDefault(), classLoader );
                resourceBundles = new HashMap();
                resourceBundles.put( Locale.getDefault(), bundle );
            }
        } catch( Throwable t ) {
            logStackTrace( t );
        }
        int maxConnections = getIntProperty( configProperties, "MaxConnections", 10 );
        ConnectionPool.getInstance().setMaxConnections( maxConnections );
        int poolTimeout = getIntProperty( configProperties, "ConnectionPoolTimeout", 10 );
        // The pool timeout is configured in minutes and passed on multiplied by 60, so the default
        // 10 becomes 600.
        ConnectionPool.getInstance().setTimeout( poolTimeout * 60 );
        ConnectionPool.getInstance().setLoginTimeout( getIntProperty( configProperties, "LoginTimeout", 10 ) );
        // QueryTimeout defaults to 0 here, replacing the field's initial value.
        queryTimeout = getIntProperty( configProperties, "QueryTimeout", 0 );
        try {
            // Only the exact text "true" keeps it on.
            executeSqlWithoutSF = configProperties.getProperty( "OnError_ExecuteSQL_WithoutSF", "true" ).equals( "true" );
        } catch( Throwable t ) {
        }
        fontAutoScaling = configProperties.getProperty( "FontAutoScaling", "false" ).equals( "true" );
        formulaExpanderClass = configProperties.getProperty( "formulaExpanderClass" );
        try {
            License.init( configProperties );
            // Handler classes are loaded through the loader set up above, so they may come from
            // the library directories.
            loadRequestHandlers( configProperties );
            reloadOnNewRequest = configProperties.getProperty( "ReloadOnNewRequest", "false" ).equals( "true" );
            // vgen becomes part of the cache key while reloading is on.
            if(reloadOnNewRequest) {
                addKeyParameter( "vgen" );
            }
            // EngineCacheTimeout is read in minutes.
            engineCacheTimeout = 60000 * getIntProperty( configProperties, "EngineCacheTimeout", 15 );
            if(engineCacheTimeout <= 0) {
                engineCacheTimeout = 0;
            }
            if(licenseType > 0 && licenseType < 4) {
                if(cacheType == 1) {
                    cacheDbDriverClass = configProperties.getProperty( "cache.db.driverclass" );
                    cacheDbUrl = configProperties.getProperty( "cache.db.url" );
                    cacheDbUsername = configProperties.getProperty( "cache.db.username" );
                    cacheDbPassword = configProperties.getProperty( "cache.db.password" );
                } else if(cacheType == 2) {
                    cacheHdRootDirectory = configProperties.getProperty( "cache.hd.root_directory", "" ).trim();
                    if(cacheHdRootDirectory.length() == 0) {
                        // use a directory beside the temporary files
                        try {
                            // Creates and deletes a temporary file to learn the temporary
                            // directory, then uses a subdirectory of it.
                            File tmp = File.createTempFile( "tmp", null );
                            File dir = new File( tmp.getParentFile(), "cc_cache" );
                            tmp.delete();
                            dir.mkdirs();
                            cacheHdRootDirectory = dir.getPath();
                        } catch( Throwable t ) {
                            logException( t );
                        }
                    }
                    cacheHdSubDirectory = getIntProperty( configProperties, "cache.hd.sub_directory", 0 );
                }
            }
            // The cache starts only after all cache settings are in place.
            Cache.init( configProperties );
        } catch( Throwable t ) {
            logStackTrace( t );
        }
        schedulerEnabled = getBooleanProperty( configProperties, "scheduler_config.enabled", false );
        if(schedulerEnabled) {
            // The address filter is parsed only when the scheduler is enabled.
            parseAddressFilter( configProperties.getProperty( "scheduler_config.addressfilter" ) );
        }
    }

    /**
     * Stops recording added libraries and, at detail level, logs those recorded so far. Afterwards
     * loadedLibraries and the listener are null, so getLoadedLibraries returns null.
     */
    private static void detachClassLoaderListener() {
        if(classLoader instanceof UpdateableClassLoader) {
            ((UpdateableClassLoader)classLoader).removeClassLoaderListener( classLoaderListener );
        }
        classLoaderListener = null;
        if(isDetailEnabled() && loadedLibraries != null) {
            if(loadedLibraries.size() > 0) {
                logDebug( "libraries loaded by Example Designer :" );
            }
            for( int i = 0; i < loadedLibraries.size(); i++ ) {
                logDebug( "[UpdateableClassLoader] add " + loadedLibraries.get( i ) );
            }
        }
        loadedLibraries = null;
    }

    /**
     * Adds entries to the updateable loader from libDirectory, the lib folder of the working
     * directory and designerLibraries, in that order. Each comma-separated entry is tried as a
     * URL, then as a directory, adding the directory and each file directly inside it, then as a
     * single file. Does nothing without an updateable loader.
     */
    private static void addLibraryDirectories() {
        if(!(classLoader instanceof UpdateableClassLoader)) {
            return;
        }
        String libDirectory;
        if((libDirectory = configProperties.getProperty( "libDirectory" )) != null) {
            libDirectory = libDirectory.replace( '\\', '/' );
        }
        // The parent of a relative file's absolute path is the working directory.
        String workingDir = new File( "lala" ).getAbsoluteFile().getParentFile().getAbsolutePath();
        String directories;
        if(libDirectory != null && libDirectory.trim().length() != 0) {
            directories = libDirectory + "," + workingDir + "/lib";
        } else {
            directories = workingDir + "/lib";
        }
        String designerLibraries;
        if((designerLibraries = configProperties.getProperty( "designerLibraries" )) != null) {
            directories = directories + "," + designerLibraries;
        }
        if(isDetailEnabled()) {
            logDebug( "libraries loaded from the lib-directory/-ies " + directories + " :" );
        }
        // Delimiters come back as tokens; the length check below skips them, and one-character
        // entries with them.
        StringTokenizer tokenizer = new StringTokenizer( directories, ",", true );
        while(tokenizer.hasMoreElements()) {
            String path = tokenizer.nextToken().trim();
            if(path.length() > 1) {
                try {
                    try {
                        // A string that parses as a URL is added as it is, without checking that
                        // the target exists.
                        URL url = new URL( path );
                        if(classLoader instanceof UpdateableClassLoader) {
                            ((UpdateableClassLoader)classLoader).addUrl( url );
                            continue;
                        }
                        if(isDetailEnabled()) {
                            logDebug( "[UpdateableClassLoader] NO UpdateableClassLoader available: can not add " + url
                                    + " to the classpath" );
                        }
                    } catch( MalformedURLException e ) {
                        // not a URL, try it as a file path
                    }
                    File file = new File( path );
                    if(file.exists() && file.isDirectory()) {
                        ((UpdateableClassLoader)classLoader).addUrlOrPath( path );
                        // Only the directory's own entries are added; subdirectories are skipped
                        // by isFile, so there is no recursion.
                        File[] files = file.listFiles();
                        for( int i = 0; i < files.length; i++ ) {
                            if(files[i].isFile()) {
                                if(classLoader instanceof UpdateableClassLoader) {
                                    ((UpdateableClassLoader)classLoader).addUrlOrPath( files[i].getAbsolutePath() );
                                } else if(isDetailEnabled()) {
                                    logDebug( "[UpdateableClassLoader] NO UpdateableClassLoader available: can not add "
                                            + files[i].getAbsolutePath() + " to the classpath" );
                                }
                            }
                        }
                        continue;
                    }
                    if(file.exists() && !file.isDirectory()) {
                        if(classLoader instanceof UpdateableClassLoader) {
                            ((UpdateableClassLoader)classLoader).addUrlOrPath( file.getAbsolutePath() );
                            continue;
                        }
                        if(isDetailEnabled()) {
                            logDebug( "[UpdateableClassLoader] NO UpdateableClassLoader available: can not add "
                                    + file.getAbsolutePath() + " to the classpath" );
                        }
                        continue;
                    }
                    // Missing paths are only logged at detail level.
                    if(isDetailEnabled()) {
                        logDebug( "file or directory at location " + path + " not found." );
                    }
                } catch( Throwable t ) {
                    if(isDetailEnabled()) {
                        logDebug( t );
                    }
                }
            }
        }
    }

    /**
     * The schedule error writer is always registered first. Then each class name in the
     * comma-separated requesthandler setting is loaded with the shared loader and instantiated
     * through its no-argument constructor. A class that fails to load, construct or cast is logged
     * and skipped.
     */
    private static void loadRequestHandlers( Properties properties ) {
        requestHandlers.add( new ScheduleErrorWriter() );
        String handlers;
        if((handlers = properties.getProperty( "requesthandler" )) != null && handlers.length() != 0) {
            StringTokenizer tokenizer = new StringTokenizer( handlers, ",", true );
            while(tokenizer.hasMoreElements()) {
                String className = tokenizer.nextToken().trim();
                if(className.length() > 1) {
                    try {
                        RequestHandler handler = (RequestHandler)loadClass( className ).newInstance();
                        requestHandlers.add( handler );
                        if(isDetailEnabled()) {
                            logDebug( "RequestHandler \"" + className + "\" successfully loaded." );
                        }
                    } catch( Throwable t ) {
                        logError( "Loading RequestHandler \"" + className + "\" failed. Reason: " + t );
                    }
                }
            }
        }
    }

    /**
     * Parses the comma separated address filter: "-x" excludes, "a-b" is a
     * range, everything else is included.
     */
    private static void parseAddressFilter( String filter ) {
        if(filter != null && filter.length() != 0) {
            StringList includes = new StringList();
            StringList excludes = new StringList();
            Vector ranges = new Vector();
            StringTokenizer tokenizer = new StringTokenizer( filter, ",", true );
            while(tokenizer.hasMoreElements()) {
                String entry = tokenizer.nextToken().trim();
                if(entry.length() > 1) {
                    if(entry.charAt( 0 ) == '-') {
                        if(entry.length() > 1) {
                            excludes.add( entry.substring( 1, entry.length() ) );
                        }
                        continue;
                    }
                    if(entry.indexOf( '-' ) != -1) {
                        String from = entry.substring( 0, entry.indexOf( '-' ) );
                        String to = entry.substring( entry.indexOf( '-' ) + 1, entry.length() );
                        if(to.indexOf( '-' ) == -1) {
                            ranges.add( new String[] {from, to} );
                        }
                        continue;
                    }
                    includes.add( entry );
                }
            }
            // The previous filter is replaced as a whole.
            addressIncludes = includes.toArray();
            addressExcludes = excludes.toArray();
            addressRanges = new String[ranges.size()][2];
            for( int i = 0; i < addressRanges.length; i++ ) {
                addressRanges[i] = (String[])ranges.elementAt( i );
            }
            return;
        }
        addressIncludes = emptyStringArray;
    }

    /**
     * Orders two addresses part by part after parseAddress and returns -1, 0 or 1. Null or empty
     * input throws, and so does an address parseAddress rejects.
     */
    private static int compareAddresses( String first, String second ) throws Exception {
        if(first != null && second != null && first.length() != 0 && second.length() != 0) {
            int[] firstParts = parseAddress( first );
            int[] secondParts = parseAddress( second );
            for( int i = 0; i < secondParts.length; i++ ) {
                if(firstParts[i] < secondParts[i]) {
                    return -1;
                }
                if(firstParts[i] > secondParts[i]) {
                    return 1;
                }
            }
            return 0;
        }
        throw new Exception( "comparing address \"" + first + "\" with \"" + second + "\" is not possible" );
    }

    private static int[] parseAddress( String address ) throws Exception {
        int[] parts = new int[8];
        try {
            if(address.indexOf( '/' ) != -1) {
                address = address.substring( address.indexOf( '/' ) + 1, address.length() );
            }
            if(address.indexOf( '.' ) != -1) {
                // IPv4 fills the last four parts
                StringTokenizer tokenizer = new StringTokenizer( address, "." );
                int index = 4;
                while(tokenizer.hasMoreElements()) {
                    String token;
                    if(!(token = tokenizer.nextToken()).equals( "." )) {
                        parts[index] = Integer.parseInt( token );
                        index++;
                    }
                }
            } else {
                if(address.indexOf( ':' ) == -1) {
                    throw new Exception( "Address \"" + address
                            + "\" is whether an Internet Protocol version 4 (IPv4) address nor an Internet Protocol version 6 (IPv6) address." );
                }
                StringTokenizer tokenizer = new StringTokenizer( address, ":" );
                int index = 0;
                while(tokenizer.hasMoreElements()) {
                    String token;
                    if(!(token = tokenizer.nextToken()).equals( ":" )) {
                        parts[index] = Integer.parseInt( token, 16 );
                        index++;
                    }
                }
            }
            return parts;
        } catch( NumberFormatException e ) {
            throw new Exception( "Address \"" + address + "\" is invalid" );
        } catch( ArrayIndexOutOfBoundsException e ) {
            throw new Exception( "Address \"" + address + "\" is invalid" );
        }
    }

    public static boolean isAddressAllowed( String address ) {
        // Identity test against the shared marker: the filter stays off until parseAddressFilter
        // stores a new array.
        if(addressIncludes == emptyStringArray) {
            return true;
        }
        try {
            if(addressExcludes != null && addressExcludes.length > 0) {
                for( int i = 0; i < addressExcludes.length; i++ ) {
                    if(address.toString().indexOf( addressExcludes[i] ) != -1) {
                        return false;
                    }
                }
            }
            if(addressIncludes != null && addressIncludes.length > 0) {
                for( int i = 0; i < addressIncludes.length; i++ ) {
                    if(containsAddress( address, addressIncludes[i] )) {
                        return true;
                    }
                }
            }
            for( int i = 0; i < addressRanges.length; i++ ) {
                int fromCompare;
                if((fromCompare = compareAddresses( addressRanges[i][0], address )) == 0) {
                    return true;
                }
                int toCompare;
                if((toCompare = compareAddresses( addressRanges[i][1], address )) == 0) {
                    return true;
                }
                if(fromCompare == -1 && toCompare == 1) {
                    return true;
                }
            }
            return false;
        } catch( Throwable t ) {
            logThrowable( t );
            return false;
        }
    }

    /**
     * Checks if the address occurs in the client string as a whole address, not as a part of a
     * longer one. An address that ends with '.' or ':' is a prefix.
     */
    private static boolean containsAddress( String client, String address ) {
        boolean ipv6 = address.indexOf( ':' ) != -1;
        boolean prefix = address.endsWith( "." ) || address.endsWith( ":" );
        for( int idx = client.indexOf( address ); idx != -1; idx = client.indexOf( address, idx + 1 ) ) {
            int end = idx + address.length();
            if((idx == 0 || !isAddressChar( client.charAt( idx - 1 ), ipv6 ))
                    && (prefix || end == client.length() || !isAddressChar( client.charAt( end ), ipv6 ))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Letters count, so hex IPv6 groups and host names are not split in the middle of a token.
     */
    private static boolean isAddressChar( char c, boolean ipv6 ) {
        return Character.isLetterOrDigit( c ) || c == '.' || (ipv6 && c == ':');
    }

    /**
     * Reads the leading number of java.version up to its second dot: "1.8.0_291" gives 1.8,
     * "17.0.2" gives 17.0 and "21" gives 21. Leading non-digits are skipped, and an unreadable
     * version counts as 0.0 and fails the check.
     */
    private static boolean isJavaVersionAtLeast( double required ) {
        String version = System.getProperty( "java.version", "0.0" );
        double parsed;
        try {
            int start;
            for( start = 0; !Character.isDigit( version.charAt( start ) ); start++ ) {
            }
            String trimmed = start > 0 ? version.substring( start ) : version;
            int end;
            if((end = trimmed.indexOf( '.', trimmed.indexOf( '.' ) + 1 )) < 0) {
                end = trimmed.length();
            }
            parsed = Double.parseDouble( trimmed.substring( 0, end ) );
        } catch( Exception e ) {
            parsed = 0.0;
        }
        return parsed >= required;
    }

    /**
     * Accepts the five styles 0 to 4 and rejects any other value with IllegalArgumentException.
     */
    public static void checkLineStyle( int style ) {
        if(style != 0 && style != 3 && style != 4 && style != 2 && style != 1) {
            throw new IllegalArgumentException( "This line style " + style + " is not supported." );
        }
    }

    private static void checkJavaVersion( double required ) {
        if(!isJavaVersionAtLeast( required )) {
            String vendor = System.getProperty( "java.vendor", "Unknown" );
            String version = System.getProperty( "java.version", "0.0" );
            logWarning( "You are using " + vendor + " Java " + version + ".\n"
                    + "This Application requires at least Java " + required + "." );
            // Terminates the whole JVM, not just this component.
            System.exit( 1 );
        }
    }

    /**
     * Unknown ids get a descriptive text instead of an exception, so the startup log always has a
     * value.
     */
    public static String getCacheTypeName( int type ) {
        switch(type) {
        case 0:
            return "Memory Cache";
        case 1:
            return "Database Cache";
        case 2:
            return "Harddisk Cache";
        case 3:
            return "External Database Cache";
        default:
            return "Not a valid cache type id: " + type;
        }
    }

    /**
     * Convert a charset id to the name of the supported code page.
     */
    static String charsetName( int codepage ) {
        // Unlisted ids fall back to Cp1252.
        switch(codepage) {
        case 77:
            return "MacCentralEurope";
        case 238:
            return "Cp1250";
        case 204:
            return "Cp1251";
        case 161:
            return "Cp1253";
        case 162:
            return "Cp1254";
        case 177:
            return "Cp1255";
        case 178:
            return "Cp1256";
        case 186:
            return "Cp1257";
        case 130:
            return "Johab";
        case 222:
            return "MS874";
        }
        return "Cp1252";
    }

    /**
     * The format kind is chosen by new_dayFiller: 0 gives the locale's full date style, 1 its
     * short style, and any other value a PatternDateFormat built from all the detailed settings.
     * Only the two locale styles are changed by applyZeroDigit; the custom format gets its zero
     * character from charFor.
     */
    static DateFormat createDateFormat( Locale loc, int new_format, int new_dayNameWidth, int new_monthNameWidth,
            int new_yearWidth, int new_firstSeparator, int new_dayFiller, int new_monthFiller, int new_yearFiller,
            String sepFmt, String leadSep, String trailSep, String dayOfWeekSeparator, String civilEraSuffix, int relFmt,
            int rawFmt, int calendar ) {
        DateFormat result;
        switch(new_dayFiller) {
        case 0: // long
            result = DateFormat.getDateInstance( DateFormat.FULL, loc );
            break;
        case 1: // short
            result = DateFormat.getDateInstance( DateFormat.SHORT, loc );
            break;
        default: // custom
            return new PatternDateFormat( new_format, new_dayNameWidth, new_monthNameWidth, new_yearWidth,
                    new_firstSeparator, sepFmt, leadSep, trailSep, dayOfWeekSeparator, civilEraSuffix, relFmt, rawFmt,
                    loc, charFor( loc, calendar ) );
        }
        applyZeroDigit( result.getNumberFormat(), loc, calendar );
        return result;
    }

    /**
     * Times that are part of a date text use the locale's medium time style; all others get a
     * TimeFormat built from the detailed settings.
     */
    static DateFormat createTimeFormat( Locale loc, boolean isDatePartOfDateText, int new_hourFmt, int new_minuteFmt,
            int new_secondFmt, int new_roundFmt, int new_sRFmt, String sepFmt, String leadSep, String trailSep,
            String timeSuffix, int calendar ) {

        if(isDatePartOfDateText) {
            DateFormat result = DateFormat.getTimeInstance( DateFormat.MEDIUM, loc );
            applyZeroDigit( result.getNumberFormat(), loc, calendar );
            return result;
        }

        return new TimeFormat( new_hourFmt, new_minuteFmt, new_secondFmt, new_roundFmt, new_sRFmt, sepFmt, leadSep,
                trailSep, timeSuffix, charFor( loc, calendar ) );
    }

    /**
     * With isNumber set, the locale's currency format is used when new_units is non-zero and its
     * number format otherwise; without it a NumberFormatter is built from all the settings.
     */
    public static Format createNumberFormat( Locale new_locale, boolean isNumber, boolean new_isCurrency,
            int new_rounding, boolean new_isFirstDigitSuppressed, boolean new_isIgnoredZeroValue, int new_formula0,
            int currencyPos, int new_shorten, int new_units, boolean useMap, int new_unitsInBrackets, String groupFmt,
            String leadSep, String decimalToken, String trailSep, int new_version, String multFormula,
            boolean new_suppressDegreeSymbol, int calendar ) {
        NumberFormat result;
        if(isNumber) {
            if(new_units != 0) {
                result = NumberFormat.getCurrencyInstance( new_locale );
            } else {
                result = NumberFormat.getNumberInstance( new_locale );
                // For versions above 5, new_formula0 fixes both the minimum and the maximum
                // fraction digits, so 2 always prints two decimals.
                if(new_version > 5) {
                    result.setMinimumFractionDigits( new_formula0 );
                }
                if(new_version > 5) {
                    result.setMaximumFractionDigits( new_formula0 );
                }
            }
            applyZeroDigit( result, new_locale, calendar );
            return result;
        }

        return new NumberFormatter( new_isCurrency, new_rounding, new_isFirstDigitSuppressed, new_isIgnoredZeroValue,
                new_formula0, currencyPos, new_shorten, new_units, new_unitsInBrackets, groupFmt, leadSep,
                decimalToken, trailSep, multFormula, new_suppressDegreeSymbol, charFor( new_locale,
                        calendar ) );
    }

    /**
     * Use the char of the zero digits for the given index. If the index is
     * invalid then keep the default zero character of DecimalFormatSymbols,
     * only for the Arabic language there is a fallback to the Arabic number
     * system.
     */
    static void applyZeroDigit( NumberFormat numberFormat, Locale locale, int index ) {
        // Changes the zero digit only when zeroDigitFor yields one that differs from the current
        // symbols; the format must be a DecimalFormat for the cast to succeed.
        char ch = zeroDigitFor( locale, index );
        if(ch != 0) {
            DecimalFormat df = (DecimalFormat)numberFormat;
            DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
            if(ch != symbols.getZeroDigit()) {
                symbols.setZeroDigit( ch );
                // getDecimalFormatSymbols hands out a copy, so the changed symbols must be set
                // back.
                df.setDecimalFormatSymbols( symbols );
            }
        }
    }

    /**
     * Use the char of the zero digits for the given index. If there is none
     * then return '0'.
     */
    private static char charFor( Locale locale, int index ) {
        // Like zeroDigitFor but never 0: it returns '0' when there is no entry.
        char ch = zeroDigitFor( locale, index );
        if(ch == 0) {
            ch = '0';
        }
        return ch;
    }

    /**
     * Use the char of the zero digits for the given index. If the index is
     * invalid then return 0, or the Arabic zero for the Arabic language.
     */
    private static char zeroDigitFor( Locale locale, int index ) {
        // An index inside the table picks its character. Outside it, Arabic locales get table
        // entry 1 and all others get 0, which means "no change".
        if(index >= 0 && index < zeroDigits.length) {
            return zeroDigits[index];
        } else if("ar".equals( locale.getLanguage() )) {
            return zeroDigits[1]; // arabic
        }
        return 0;
    }

    /**
     * Returns the values as formula literals.
     */
    static String[] formatAll( Object[] values, int original ) {
        // Formats each value with formatObject; a null array gives an empty array.
        if(values == null) {
            return new String[0];
        }
        String[] result = new String[values.length];
        for( int i = 0; i < values.length; i++ ) {
            result[i] = formatObject( values[i], original, true );
        }
        return result;
    }

    /**
     * Returns the value as formula literal. An empty array and null are
     * shown with a default value of the type.
     */
    public static String formatValue( Object value, int original ) {
        // Non-empty arrays and other values go to toSqlLiteral; an empty array shows the type's
        // default inside brackets, and null shows the default alone.
        if(value instanceof Object[]) {
            Object[] arr = (Object[])value;
            if(arr.length == 0) {
                return "[ " + createDefaultValue( value, original ) + " ]";
            }
            return toSqlLiteral( arr, original );
        } else if(value != null) {
            return toSqlLiteral( value, original );
        }
        return createDefaultValue( value, original );
    }

    private static String createDefaultValue( Object value, int original ) {
        // type % 128 removes the 0x80 array flag, so 139 becomes 11, whose default is the empty
        // string, formatted as ''. Types without a case keep "" and also give ''.
        int type = original % 128;
        Object v = "";
        switch(type) {
        case 6:
        case 7:
            v = new Double( 0 );
            break;
        case 8:
            v = Boolean.TRUE;
            break;
        case 9:
            v = new Date( new java.util.Date().getTime() );
            break;
        case 10:
            v = new Time( new java.util.Date().getTime() );
            break;
        case 11:
            v = new String( "" );
            break;
        case 15:
            v = new Timestamp( new java.util.Date().getTime() );
            break;
        }
        // Dates and times default to the current moment.
        return toSqlLiteral( v, original );
    }

    /**
     * Format the value as a literal valid with the given type.
     */
    public static String toSqlLiteral( Object newValue, int type ) {
        String result;
        result = formatObject( newValue, type, false );
        return result;
    }

    /**
     * Format the value as a literal valid with the given type. Dates, arrays,
     * strings, ranges and byte arrays get their own notation, everything else
     * its string value.
     */
    private static String formatObject( Object newValue, int type, boolean formatNumber ) {
        // Dates become Date(y, m, d), Time(h, m, s) or DateTime(...) depending on type % 128; a
        // date with any other type gives "".
        if(newValue instanceof java.util.Date) {
            String result = "";
            switch(type % 128) {
            case 9:
            case 265:
                SimpleDateFormat formatD = new SimpleDateFormat( "yyyy, MM, dd" );
                result = "Date(" + formatD.format( newValue ) + ")";
                break;
            case 10:
            case 266:
                SimpleDateFormat formatT = new SimpleDateFormat( "H, m, s" );
                result = "Time(" + formatT.format( newValue ) + ")";
                break;
            case 15:
            case 271:
                SimpleDateFormat formatDT = new SimpleDateFormat( "yyyy, MM, dd, H, m, s" );
                result = "DateTime(" + formatDT.format( newValue ) + ")";
                break;
            }
            return result;
        }
        // Elements are formatted recursively with the same type and joined by commas inside
        // brackets, without spaces.
        if(newValue instanceof Object[]) {
            Object[] valueArr = (Object[])newValue;
            StringBuffer sb = new StringBuffer( "[" );
            for( int i = 0; i < valueArr.length; i++ ) {
                Object newV = valueArr[i];
                if(i != 0) {
                    sb.append( "," );
                }
                sb.append( formatObject( newV, type, true ) );
            }
            sb.append( "]" );
            return sb.toString();
        }
        if(newValue instanceof String) {
            String value = (String)newValue;
            // Single quotes are doubled, so O'Neil becomes 'O''Neil'.
            value = Database.replace( value, "'", "''" );
            return '\'' + value + '\'';
        }
        if(newValue instanceof FormulaRange) {
            FormulaRange fr = (FormulaRange)newValue;
            // Open ranges use upto or upfrom, with a trailing '_' when the bound is excluded.
            // Closed ranges put '_' before "to" for an excluded low end and after it for an
            // excluded high end: 1 to 5 with the low end excluded gives "1 _to 5", with the high
            // end excluded "1 to_ 5".
            if(fr.getFrom() == null) {
                String r = " upto" + (fr.isHighLimitIncluded() ? " " : "_ ");
                return r + formatObject( fr.getTo(), type % 128, formatNumber
                        || fr.getTo() instanceof String );
            } else if(fr.getTo() == null) {
                String l = " upfrom" + (fr.isLowLimitIncluded() ? " " : "_ ");
                return l + formatObject( fr.getFrom(), type % 128, formatNumber
                        || fr.getFrom() instanceof String );
            }
            String l = fr.isLowLimitIncluded() ? " " : " _";
            l += "to";
            String r = fr.isHighLimitIncluded() ? " " : "_ ";
            String lr = l + r;
            return formatObject( fr.getFrom(), type % 128, formatNumber
                    || fr.getFrom() instanceof String )
                    + lr
                    + formatObject( fr.getTo(), type % 128, formatNumber
                            || fr.getTo() instanceof String );
        }
        if(newValue instanceof byte[]) {
            byte v[] = (byte[])newValue;
            return ByteConverter.formatBytes( v );
        }
        // Numbers and other objects use String.valueOf, so null becomes "null".
        return String.valueOf( newValue );
    }

    // looks for the config file beside the jar that contains this class (Java 1.2 - 1.4 only)
    private static File findUserConfigFile() {
        // Reads the URL of this class file as a system resource; only when it lies inside a jar is
        // the properties file looked for in the jar's directory. Any failure, including this class
        // not being a system resource, gives null.
        File propFile = null;
        try {
            String classResName = ownClass.getName().replace( '.', '/' );
            String classRes = ClassLoader.getSystemResource( classResName + ".class" ).toExternalForm();
            String jreVersion = System.getProperty( "java.version" );
            int jarInx;
            if(classRes != null && (jreVersion.startsWith( "1.2" ) || jreVersion.startsWith( "1.3" ) || jreVersion
                    .startsWith( "1.4" )) && (jarInx = classRes.indexOf( ".jar" )) != -1) {
                // Drops everything up to the first '/', which removes the URL scheme prefix.
                classRes = classRes.substring( classRes.indexOf( "/" ) + 1, classRes.length() );
                String jarFileName = classRes.substring( 0, classRes.indexOf( ".jar" ) + 4 );
                String jarFileAbsName = new File( jarFileName ).getAbsolutePath();
                // The parent path is the absolute jar path cut where the jar's file name begins.
                String parentAbsPath = jarFileAbsName.substring( 0, jarFileAbsName.indexOf( new File( jarFileName )
                        .getName() ) );
                String file = parentAbsPath + "crystalclear.properties";
                if(!(propFile = new File( file )).exists()) {
                    propFile = null;
                }
            }
        } catch( Exception e ) {
            propFile = null;
        }
        return propFile;
    }

    /**
     * Falls back to toString when there is no message, so the result is never null.
     */
    static String getErrorMessage( Throwable t ) {
        String message = t.getMessage();
        message = message == null ? String.valueOf( t ) : message;
        return message;
    }

    /**
     * creates an URL to the given value.
     * 
     * @param baseUrl
     *            an URL which describes the base directory of the value
     * @param obj
     *            must be an URL or relative path against the base URL
     * @return a URL created out of obj, or null if it does not point to a report file
     */
    static URL createUrl( String baseUrl, String obj ) {
        // Builds the URL from obj alone or from obj relative to baseUrl, and joins the two strings
        // as text if that fails. The URL is returned only when it opens and readFormatHeader
        // recognizes a report format; unreadable or unrecognized targets give null.
        URL url = null;
        InputStream in = null;
        if(obj != null && obj.length() >= 1) {
            try {
                if(baseUrl == null) {
                    url = new URL( obj );
                } else {
                    url = new URL( new URL( baseUrl ), obj );
                }
            } catch( MalformedURLException ex ) {
                if(isDetailEnabled()) {
                    logDebug( "Could not create URL from '" + baseUrl + "' and '" + obj + "' : " + ex );
                }
                if(baseUrl != null) {
                    try {
                        url = new URL( baseUrl + obj );
                    } catch( MalformedURLException ex1 ) {
                        if(isDetailEnabled()) {
                            logDebug( "Could not create URL from '" + baseUrl + obj + "' : " + ex1 );
                        }
                        return null;
                    }
                } else {
                    return null;
                }
            }
            try {
                in = url.openStream();
                int r = readFormatHeader( in );
                in.close();
                if(r == 0) {
                    logError( "Open okay but this is not a report file: " + url );
                    in = null;
                }
            } catch( Throwable t ) {
                in = null;
                if(isDetailEnabled()) {
                    logDebug( "Could not open: " + url );
                }
            }
            if(in == null) {
                return null;
            }
            return url;
        }
        return null;
    }

    /**
     * Fills a 512-byte buffer or stops at end of stream. A shorter file leaves the rest as zero
     * bytes, so detectFileType always receives 512 bytes from here.
     */
    private static int readFormatHeader( InputStream is ) throws IOException {
        final int len = 512;
        byte[] header = new byte[len];
        int offset = 0;
        while(offset < len) {
            int count;
            if((count = is.read( header, offset, len - offset )) < 0) {
                break;
            }
            offset += count;
        }
        return detectFileType( header );
    }

    /**
     * Identifies the file type by inspecting its header.
     * 
     * @param header
     *            the first bytes of the file
     * @return 0 if unknown, 1 for a binary report file, 2 and 3 for the two XML report formats
     */
    static int detectFileType( byte[] header ) {
        // Returns 1 when a buffer of at least 512 bytes starts with the fixed eight-byte
        // signature. Otherwise it needs an XML declaration at the first '<' with more than 60
        // bytes after it, and then classifies by the first element name: one four-letter prefix
        // gives 2 and "Report" gives 3. Anything else is 0.
        if(header.length == 0) {
            return 0;
        }
        if(header.length >= 512) {
            if((header[0] & 0xff) == 0xd0 && (header[1] & 0xff) == 0xcf && (header[2] & 0xff) == 0x11
                    && (header[3] & 0xff) == 0xe0 && (header[4] & 0xff) == 0xa1 && (header[5] & 0xff) == 0xb1
                    && (header[6] & 0xff) == 0x1a && (header[7] & 0xff) == 0xe1) {
                // compound document file
                return 1;
            }
        }

        // search the first '<'
        int i = 0;
        // Bytes before the first '<' are skipped; a buffer without '<' gives 0.
        while((header[i] & 0xff) != '<') {
            if(++i >= header.length) {
                return 0;
            }
        }

        // it must start with an XML declaration
        if((header.length <= i + 60) ||
                (header[i] != '<') ||
                (header[i + 1] != '?') || ((header[i + 2] | 0x20) != 'x') || ((header[i + 3] | 0x20) != 'm')
                || ((header[i + 4] | 0x20) != 'l')) {
            return 0;
        }
        // Moves to the 'l' of "<?xml" so the loop below starts after the declaration's opening.
        i += 4;
        // Skips declarations, processing instructions and comments: a '<' followed by '?', '!',
        // '%' or '&' is not taken as an element.
        do { // search for the first element tag
            ++i;
            if(i >= header.length) {
                return 0;
            }
        } while((header[i] != '<') || (header[i + 1] == '&') || (header[i + 1] == '?') || (header[i + 1] == '%')
                || (header[i + 1] == '!'));
        // The element name is tested only when at least seven bytes remain from its '<'; shorter
        // tails give 0.
        if(i + 6 < header.length) {
            if((header[i + 1] == 'i') && (header[i + 2] == 'n') && (header[i + 3] == 'e') && (header[i + 4] == 't')) {
                return 2;
            } else if((header[i + 1] == 'R') && (header[i + 2] == 'e') && (header[i + 3] == 'p') && (header[i + 4] == 'o')
                    && (header[i + 5] == 'r') && (header[i + 6] == 't')) {
                return 3;
            }
           return 0;
        }
        return 0;
    }

    /**
     * Reads the whole data of the given URL's stream and closes it.
     * 
     * @param url
     *            the URL
     * @return byte[] the whole binary content
     */
    static byte[] readUrlBytes( URL url ) throws IOException {
        // Reads the whole stream in 512-byte steps into memory and closes it afterwards.
        InputStream is = url.openStream();
        ByteArrayOutputStream os = new ByteArrayOutputStream( 32767 );
        byte[] buf = new byte[512];
        int r;
        while((r = is.read( buf )) >= 0) {
            os.write( buf, 0, r );
        }
        byte[] data = os.toByteArray();
        is.close();
        return data;
    }

    /**
     * Identifies the file type by inspecting its header.
     * 
     * @param url
     *            the URL of the report
     * @return the file type as returned by detectFileType
     */
    public static int detectUrlType( URL url ) throws IOException {
        // Unlike readFormatHeader, this reads the whole content, so a file shorter than 512 bytes
        // is passed at its real length.
        return detectFileType( readUrlBytes( url ) );
    }

    /**
     * Maps a format and a version to a fixed code; format 4 ignores the version, and unknown
     * combinations give 0.
     */
    static int getFormatCode( int format, int version ) {
        switch(format) {
        case 1: {
            switch(version) {
            case 0:  return 26;
            case 1:  return 25;
            default: return 0;
            }
        }
        case 2: {
            switch(version) {
            case 0:  return 29;
            case 1:  return 28;
            default: return 0;
            }
        }
        case 3: {
            switch(version) {
            case 0:  return 32;
            case 1:  return 31;
            default: return 0;
            }
        }
        case 4: {
            return 34;
        }
        }
        return 0;
    }

    /**
     * Beautiful numbers.
     */
    static int normalizeFontSize( int size ) {
        // -1 passes through, sizes below 6 become 6, and 12 and 13 become 11; 4 gives 6 and 14
        // stays 14.
        if(size == -1) {
            return -1;
        }
        if(size < 6) {
            return 6;
        }
        if(size == 13 || size == 12) {
            return 11;
        }
        return size;
    }

    /**
     * Appends the value with at least the given count of digits padded with '0'
     * if needed.
     * 
     * @param size
     *            number of digits in the output. If it is 0 or less, the
     *            number of digits of the value is used.
     * @param zeroDigit
     *            use '0' or any other digit value
     */
    static StringBuffer appendPadded( StringBuffer buffer, int value, int size, char zeroDigit ) {
        // count digits
        if(size <= 0) {
            // With no size given, the digits are counted: 42 has two, and 0 still counts as one.
            int v = value;
            do {
                size++;
            } while((v /= 10) > 0);
        }
        // initialize the divisor
        int dv = 1;
        // dv becomes 10 to the power size-1, so size 4 gives 1000.
        for( int i = 1; i < size; ++i ) {
            dv *= 10;
        }
        // append the digits
        for( int i = 0; i < size; ++i ) {
            // Takes digits from the most significant end and offsets them from zeroDigit: 42 with
            // size 4 gives "0042", while 12345 with size 3 keeps only "345". Other scripts work
            // when their digits follow their zero in sequence.
            buffer.append( (char)(zeroDigit + (value / dv) % 10) );
            dv /= 10;
        }
        return buffer;
    }

    /**
     * Returns null when no language resource is configured. A bundle for another locale is loaded
     * once and kept; a null locale means the default locale, and a failed load is logged and
     * returns null.
     */
    public static final ResourceBundle getResourceBundle( Locale locale ) {
        if(resourceBundles == null) {
            return null;
        }
        if(locale==null) {
            locale=Locale.getDefault();
        }
        ResourceBundle result = (ResourceBundle)resourceBundles.get( locale );
        try {
            if(result == null) {
                result = ResourceBundle.getBundle( languageResource, locale, classLoader );
                resourceBundles.put( locale, result );
            }
        } catch( Throwable t ) {
            logStackTrace( t );
        }
        return result;
    }

    /**
     * A missing key returns the key itself.
     */
    public static final String getBundleString( ResourceBundle result, String text ) {
        try {
            return result.getString( text );
        } catch( MissingResourceException ex ) {
            return text;
        }
    }

    /**
     * Resolves the 1-based group positions stored in each summary field: rawIndex 2 links the
     * field to the second group that has a group field, and extraIndex does the same for its reset
     * group. The counters are decremented in place and reach 0 once linked, so a second call
     * leaves linked fields alone.
     */
    static void linkSummaryFields( ReportContext ctx ) {
        for( int i = 0; i < ctx.summaryFields.length; i++ ) {
            SummaryField sf = ctx.summaryFields[i];
            if(sf != null) {
                if(sf.rawIndex > 0) {
                    for( int j = 0; j < ctx.groups.length; j++ ) {
                        Group g = ctx.groups[j];
                        if(g.groupField != null && --sf.rawIndex == 0) {
                            sf.setGroup( g );
                            break;
                        }
                    }
                }
                if(sf.extraIndex > 0) {
                    for( int j = 0; j < ctx.groups.length; j++ ) {
                        Group g = ctx.groups[j];
                        if(g.groupField != null && --sf.extraIndex == 0) {
                            sf.resetGroup = g;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * cellPairs is a flat list of (rdbIndex, idx) pairs; the pair's position is returned, and the
     * pair is appended when absent. With [3,0, 5,1], (5,1) gives 1, and a new (7,0) is appended
     * and gives 2.
     */
    static Integer getCrossTabIndex( CrossTab ctab, int rdbIndex, int idx ) {
        if(ctab.cellPairs.size() != 0) {
            for( int i = 0; i < ctab.cellPairs.size(); i += 2 ) {
                if(ctab.cellPairs.get( i ) == rdbIndex && ctab.cellPairs.get( i + 1 ) == idx) {
                    return new Integer( i / 2 );
                }
            }
        }
        ctab.cellPairs.add( rdbIndex );
        ctab.cellPairs.add( idx );
        return new Integer( (ctab.cellPairs.size() / 2) - 1 );
    }

    /**
     * Copy the suppression formula to drilldown for the drilldown suppress
     * parameter.
     */
    static void setDrillDownFormula( Area area, Engine engine ) {
        // Copies only the formula text into a new formula field named "drilldown" with formula
        // type 3; areas without a suppress formula are left unchanged.
        if(area.suppressFormula == null) {
            return;
        }
        FormulaField dsf = new FormulaField( engine.reportState );
        dsf.setFormula( area.suppressFormula.getFormula() );
        dsf.name = "drilldown";
        dsf.formulaType = 3;
        area.setSuppressOnDrillDownFormula( dsf );
    }

    /**
     * Returns the shared Boolean constants instead of new objects.
     */
    static final Boolean toBoolean( boolean value ) {
        return value ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Encode a string using xor.
     */
    static String xorString( String s ) {
        if(s == null) {
            return null;
        }
        char[] c = new char[s.length()];
        char key = 'E';
        for( int i = 0; i < s.length(); i++ ) {
            key ^= s.charAt( i );
            c[i] = key;
        }
        return new String( c );
    }

    /**
     * Set the stream for the logging.
     */
    static void setLogStream( PrintStream new_out ) {
        // One stream serves this log, the JDBC driver log when log.driver is on, and the Swing
        // viewer's log.
        Log.setLogStream( new_out );
        if(getBooleanProperty( configProperties, "log.driver", false )) {
            DriverManager.setLogStream( new_out );
        }
        SwingReportViewer.setLoggingStream( new_out );
    }

    static int getLogLevel() {
        return Log.getLogLevel();
    }

    /**
     * Returns <code>true</code> if the log level is set to 5 (verbose).
     */
    public static boolean isVerboseEnabled() {
        // Also true at any higher level; the other level checks below follow the same at-least
        // rule.
        if(Log.getLogLevel() >= 5) {
            return true;
        }
        return false;
    }

    /**
     * Returns <code>true</code> if the log level is set to 4 (detail).
     */
    public static boolean isDetailEnabled() {
        if(Log.getLogLevel() >= 4) {
            return true;
        }
        return false;
    }

    /**
     * Returns <code>true</code> if the log level is set to 3 (info).
     */
    public static boolean isInfoEnabled() {
        if(Log.getLogLevel() >= 3) {
            return true;
        }
        return false;
    }

    /**
     * Returns <code>true</code> if the log level is set to 2 (warning).
     */
    public static boolean isWarningEnabled() {
        if(Log.getLogLevel() >= 2) {
            return true;
        }
        return false;
    }

    /**
     * Returns <code>true</code> if the log level is set to 1 (error).
     */
    public static boolean isErrorEnabled() {
        if(Log.getLogLevel() >= 1) {
            return true;
        }
        return false;
    }

    static void setLogLevel( int level ) {
        Log.setLogLevel( level );
    }

    static PrintStream getLogPrintStream() {
        return Log.getLogStream();
    }

    /**
     * Reset the logger.
     */
    static void resetLog() {
        Log.resetLogger();
    }

    /**
     * Logs each key padded to 34 characters, then "::= " and the value, skipping the keys
     * "password" and the license key. Keys of 34 characters or more get no padding.
     */
    static void listProperties( Properties props, String name ) {
        Log.logInfo( "Listing " + name );
        String logString = null;
        Enumeration keys = props.propertyNames();

        while(keys.hasMoreElements()) {
            final String key = (String)keys.nextElement();

            if(!key.equals( "password" ) && !key.equals( License.licenseKeyProperty )) {
                final Object value = props.get( key );
                final StringBuffer spaces = new StringBuffer();
                int fill = 34 - key.length();

                while(fill > 0) {
                    spaces.append( " " );
                    fill--;
                }

                logString = key + spaces.toString() + "::= " + value;
                Log.logInfo( logString );
            }
        }
        logString = "End of listing " + name;
        Log.logInfo( logString );
    }

    /**
     * -1 has every bit set, so it is excluded before the flag test; 0x100 marks ranges.
     */
    static final boolean isRangeType( int type ) {
        if(type == -1) {
            return false;
        }
        return (type & 0x100) > 0;
    }

    /**
     * 0x80 marks arrays, the same bit that createDefaultValue removes with % 128.
     */
    static final boolean isArrayType( int type ) {
        if(type == -1) {
            return false;
        }
        return (type & 0x80) > 0;
    }

    /**
     * Writes a value with a leading type byte.
     */
    public static void writeValue( ByteWriter out, Object value ) throws ReportException {
        // Writes a one-byte tag and then the value, the inverse of readValue. Time and Timestamp
        // are tested before java.util.Date because they are Dates too. Numbers without their own
        // tag become tag 3 doubles, and unknown objects are written as their toString under tag 8
        // with a warning, so they read back as Double or String.
        if(value == null) {
            out.write( 0 );
            return;
        }
        if(value instanceof Boolean) {
            out.write( 1 );
            out.writeBoolean( ((Boolean)value).booleanValue() );
            return;
        }
        if(value instanceof Float) {
            out.write( 2 );
            out.writeFloat( ((Float)value).floatValue() );
            return;
        }
        if(value instanceof Double) {
            out.write( 3 );
            out.writeDouble( ((Double)value).doubleValue() );
            return;
        }
        if(value instanceof Byte) {
            out.write( 4 );
            out.writeByte( ((Byte)value).intValue() );
            return;
        }
        if(value instanceof Short) {
            out.write( 5 );
            out.writeShort( ((Short)value).shortValue() );
            return;
        }
        if(value instanceof Integer) {
            out.write( 6 );
            out.writeInt( ((Integer)value).intValue() );
            return;
        }
        if(value instanceof Long) {
            out.write( 7 );
            out.writeLong( ((Long)value).longValue() );
            return;
        }
        if(value instanceof String) {
            out.write( 8 );
            out.writeUTF( (String)value );
            return;
        }
        if(value instanceof Time) {
            out.write( 9 );
            out.writeLong( ((Time)value).getTime() );
            return;
        }
        if(value instanceof Timestamp) {
            out.write( 10 );
            out.writeLong( ((Timestamp)value).getTime() );
            return;
        }
        if(value instanceof java.util.Date) {
            out.write( 11 );
            out.writeLong( ((java.util.Date)value).getTime() );
            return;
        }
        if(value instanceof byte[]) {
            out.write( 12 );
            byte[] bytes = (byte[])value;
            out.writeInt( bytes.length );
            out.write( bytes );
            return;
        }
        // A BigDecimal keeps its exact value as the scale plus the two's-complement bytes of its
        // unscaled value.
        if(value instanceof BigDecimal) {
            out.write( 14 );
            BigDecimal decimal = (BigDecimal)value;
            out.writeInt( decimal.scale() );
            byte[] bytes = decimal.unscaledValue().toByteArray();
            out.writeInt( bytes.length );
            out.write( bytes );
            return;
        }
        if(value instanceof FormulaCurrency) {
            out.write( 16 );
            out.writeDouble( ((FormulaCurrency)value).doubleValue() );
            return;
        }
        // A range is written as its two bounds, each tagged, so either one may be null.
        if(value instanceof FormulaRange) {
            out.write( 32 );
            writeValue( out, ((FormulaRange)value).getFrom() );
            writeValue( out, ((FormulaRange)value).getTo() );
            return;
        }
        if(value instanceof Number) {
            out.write( 3 );
            out.writeDouble( ((Number)value).doubleValue() );
            return;
        }
        out.write( 8 );
        out.writeUTF( value.toString() );
        logWarning( "[WriteCoreFile] Unknown datatype: " + value.getClass() );
    }

    /**
     * Reads a value written by writeValue.
     */
    public static Object readValue( DataInputStream in ) throws IOException {
        // Each tag rebuilds the type writeValue wrote; tag 13 reads a double into a BigDecimal,
        // and tag 32 reads two values recursively. An unknown tag, including -1 at end of stream,
        // raises IOException.
        int type;
        switch(type = in.read()) {
        case 0:
            return null;
        case 1:
            return toBoolean( in.readBoolean() );
        case 2:
            return new Float( in.readFloat() );
        case 3:
            return new Double( in.readDouble() );
        case 4:
            return new Byte( in.readByte() );
        case 5:
            return new Short( in.readShort() );
        case 6:
            return new Integer( in.readInt() );
        case 7:
            return new Long( in.readLong() );
        case 8:
            return in.readUTF();
        case 9:
            return new Time( in.readLong() );
        case 10:
            return new Timestamp( in.readLong() );
        case 11:
            return new java.util.Date( in.readLong() );
        case 12: {
            byte[] bytes = new byte[in.readInt()];
            in.read( bytes );
            return bytes;
        }
        case 13:
            return new BigDecimal( in.readDouble() );
        case 14: {
            int scale = in.readInt();
            byte[] bytes = new byte[in.readInt()];
            in.read( bytes );
            return new BigDecimal( new BigInteger( bytes ), scale );
        }
        case 16:
            return new FormulaCurrency( in.readDouble() );
        case 32: {
            Object from = readValue( in );
            Object to = readValue( in );
            return new FormulaRange( from, to );
        }
        default:
            throw new IOException( "Datatype not supported! :" + type );
        }
    }

    /**
     * Follows the parent chain to the top engine and reads its reference state; if asking for the
     * parent fails, this engine's own state is used.
     */
    public static boolean isReferenceStateNone( Engine engine ) {
        try {
            if(engine.isSubEngine()) {
                return isReferenceStateNone( engine.getParent() );
            }
        } catch( ReportException e ) {
        }
        return engine.referenceState == 0;
    }

    /**
     * Two uppercase hex digits per byte; masking after the shift handles negative bytes, so
     * (byte)0xAB gives "AB".
     */
    private static String toHex( byte[] bytes ) {
        StringBuffer buffer = new StringBuffer( bytes.length * 2 );
        for( int i = 0; i < bytes.length; i++ ) {
            buffer.append( hexDigits[bytes[i] >> 4 & 0xf] );
            buffer.append( hexDigits[bytes[i] & 0xf] );
        }
        return buffer.toString();
    }

    /**
     * Obfuscates a value with a random key; the result starts with "00".
     */
    public static String encodeValue( String s ) {
        // Output is "00", 32 hex digits of a random 16-byte key, and then the hex of the data
        // block. The block holds the length in two little-endian bytes, the value's bytes in the
        // platform charset, and random padding up to a multiple of 16; each block byte is xored
        // with the previous plain byte and key[i % 15]. A 5-byte value needs 7 bytes and gets a
        // 16-byte block; 15 bytes need 17 and get 32.
        if(s == null) {
            return "";
        }
        byte[] key = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes( key );
        byte[] bytes = s.getBytes();
        // Adding 15 and clearing the low four bits rounds up to a multiple of 16.
        byte[] data = new byte[bytes.length + 2 + 15 & 0x7ffffff0];
        random.nextBytes( data );
        // two bytes length, then the value, padded with random bytes
        for( int i = 0; i < 2; i++ ) {
            // Only two length bytes are stored, so the length is kept modulo 65536.
            data[i] = (byte)(bytes.length >> i * 8);
        }
        System.arraycopy( bytes, 0, data, 2, bytes.length );
        byte previous = 0;
        for( int i = 0; i < data.length; i++ ) {
            byte plain = data[i];
            // The chain uses the previous plain byte, which decodeValue recovers step by step
            // before it needs it for the next byte.
            data[i] = (byte)(data[i] ^ previous ^ key[i % 15]);
            previous = plain;
        }
        return "00" + toHex( key ) + toHex( data );
    }

    /**
     * Reverses encodeValue; values not starting with "00" are returned unchanged.
     */
    public static String decodeValue( String s ) {
        // Values with the "00" prefix are decoded by running the xor chain forward, each decoded
        // byte feeding the next step; the length in the first two bytes then selects the text.
        // Anything else is returned unchanged, and null becomes "".
        if(s == null) {
            return "";
        }
        if(s.startsWith( "00" )) {
            int start = "00".length();
            int end = start + 32;
            byte[] key = fromHex( s.substring( start, end ) );
            byte[] data = fromHex( s.substring( end ) );
            byte previous = 0;
            for( int i = 0; i < data.length; i++ ) {
                previous = data[i] = (byte)(data[i] ^ previous ^ key[i % 15]);
            }
            int length = (data[0] & 0xff) + ((data[1] & 0xff) << 8);
            return new String( data, 2, length );
        }
        return s;
    }

    /**
     * Parses two hex digits per byte; an odd trailing digit is ignored.
     */
    private static byte[] fromHex( String s ) {
        byte[] bytes = new byte[s.length() / 2];
        for( int i = 0; i < bytes.length; i++ ) {
            bytes[i] = (byte)Integer.parseInt( s.substring( 2 * i, 2 * i + 2 ), 16 );
        }
        return bytes;
    }

    /**
     * Formats a number as decimal (5), upper or lower roman (6, 7) or upper or
     * lower letters (8, 9).
     */
    public static final String formatNumbering( int value, int style ) {
        // Style 5 is plain decimal, 6 and 7 are Roman numerals, and 8 and 9 are letters built from
        // the last letter backwards: 3 gives "C" and 28 gives "AB". Zero or negative values give
        // "" for the letter styles, and unknown styles give "".
        if(style == 5) {
            return "" + value;
        }
        String s = "";
        switch(style) {
        case 6:
            return toRoman( value );
        case 7:
            return toRoman( value ).toLowerCase();
        case 8:
            for( ; value > 0; value /= 26 ) {
                s = (char)((value - 1) % 26 + 65) + s;
            }
            break;
        case 9:
            for( ; value > 0; value /= 26 ) {
                s = (char)((value - 1) % 26 + 97) + s;
            }
            break;
        default:
            break;
        }
        return s;
    }

    /**
     * Handles 1 to 4999; other values return "0". Each decimal digit from the thousands down is
     * written with the letter pair for its place, so 1994 becomes M, CM, XC, IV, which gives
     * "MCMXCIV".
     */
    private static String toRoman( int value ) {
        String digits = "IVXLCDM";
        String result = "";
        int divisor = 1000;
        if(value >= 1 && value <= 4999) {
            // Values above 3999 emit one M first so the thousands digit is at most 3; the digits
            // 4, 5 and 9 at that place would need letters past the end of the string.
            if(value > 3999) {
                result = result + digits.charAt( 6 );
                value -= 1000;
            }
            for( int i = 3; i >= 0; i-- ) {
                int digit = value / divisor;
                value %= divisor;
                switch(digit) {
                case 0:
                    break;
                case 4:
                    result = result + digits.charAt( 2 * i );
                    result = result + digits.charAt( 2 * i + 1 );
                    break;
                case 5:
                    result = result + digits.charAt( 2 * i + 1 );
                    break;
                case 9:
                    result = result + digits.charAt( 2 * i );
                    result = result + digits.charAt( 2 * i + 2 );
                    break;
                default:
                    if(digit > 5) {
                        result = result + digits.charAt( 2 * i + 1 );
                        digit -= 5;
                    }
                    for( int j = 0; j < digit; j++ ) {
                        result = result + digits.charAt( 2 * i );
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
     * Sets the command and the content type of the request from its export
     * format.
     * 
     * @return false if the Java viewer is requested without an explicit viewer property
     */
    public static boolean prepareExportFormat( Properties req ) throws ReportException {
        // Fills cmd, export_fmt and content from the requested format. For the viewer formats it
        // checks the viewer property or the format and may throw a ReportException for unknown
        // ones.
        String init = req.getProperty( "init", "" );
        // A leading dot is dropped and written back, so ".pdf" works like "pdf".
        if(init.startsWith( "." )) {
            init = init.substring( 1 );
            req.put( "init", init );
        }
        String format = init;
        if(init.length() > 0) {
            req.put( "export_fmt", init );
            // With reloading on every request, an export runs as a refresh.
            if(reloadOnNewRequest) {
                req.put( "cmd", "rfsh" );
            } else {
                req.put( "cmd", init );
            }
        } else {
            format = req.getProperty( "export_fmt", "" );
        }
        // Formats are matched by prefix, so variants such as ps2 and ps3 share one content type.
        if(format.startsWith( "ps" )) {
            req.put( "content", "application/ps" );
        } else if(format.startsWith( "pdf" )) {
            req.put( "content", "application/pdf" );
        } else if(format.startsWith( "rtf" )) {
            req.put( "content", "application/msword" );
        } else if(format.startsWith( "xls" )) {
            req.put( "content", "application/vnd.ms-excel" );
        } else if(format.startsWith( "xml" )) {
            req.put( "content", "text/xml; charset=UTF-8" );
        } else if(format.startsWith( "txt" )) {
            // A txt export carries the requested encoding as its charset when one is given.
            String encoding = req.getProperty( "encoding", "" );
            req.put( "content", encoding.length() == 0 ? "text/plain" : "text/plain; charset=" + encoding );
        } else if(format.startsWith( "csv" )) {
            req.put( "content", "text/x-comma-separated-values" );
        } else if(format.startsWith( "svg" )) {
            req.put( "content", "image/svg+xml" );
        } else if(format.startsWith( "data" )) {
            req.put( "content", "text/x-comma-separated-values" );
        } else if(format.startsWith( "jra" )) {
            req.put( "content", "application/jra" );
        } else if(format.startsWith( "jar" )) {
            req.put( "content", "application/java-archive" );
        } else if(format.startsWith( "htm" )) {
            // Without a page the HTML request runs the init command; a page ending in .png is
            // served as an image.
            String page = req.getProperty( "page", "" );
            if(init.length() > 0 && page.length() == 0) {
                req.put( "cmd", init );
            }
            if(page.endsWith( ".png" )) {
                req.put( "content", "image/png" );
            } else {
                req.put( "content", "text/html; charset=UTF-8" );
            }
        } else {
            req.put( "content", "application/crystalclear" );
            String viewer = req.getProperty( "viewer", "" );
            if(viewer.length() > 0) {
                // viewer=java selects the classic viewer; java2 selects the newer one except for
                // font requests; any other viewer value raises "Unknown viewer format".
                if(viewer.equals( "java" )) {
                    req.put( "export_fmt", "classic" );
                } else {
                    if(!viewer.equals( "java2" )) {
                        throw new ReportException( Engine.defaultMsg.getMsg( "Unknown viewer format" ) + ": " + viewer,
                                Msg.getMsgNumber( "Unknown viewer format" ) );
                    }
                    if(!format.equals( "font" )) {
                        req.put( "export_fmt", "java" );
                    }
                }
                return true;
            }
            // Without a viewer property only classic and java are valid, and an empty format
            // defaults to java.
            if(!format.equals( "classic" ) && !format.equals( "java" )) {
                if(format.length() == 0) {
                    req.put( "export_fmt", "java" );
                    return false;
                }
                throw new ReportException( Engine.defaultMsg.getMsg( "Unknown export format" ) + ": " + format,
                        Msg.getMsgNumber( "Unknown export format" ) );
            }
            return false;
        }
        return true;
    }

    /**
     * True when at least one object of exactly that class is reachable.
     */
    public static boolean hasReference( ReferenceHolder holder, Class type, boolean firstOnly ) {
        return findReferences( holder, type, firstOnly ).size() > 0;
    }

    /**
     * Walks the reference graph depth first and collects every object whose class is exactly type;
     * subclasses do not match. A null holder gives an empty list.
     */
    public static ArrayList findReferences( ReferenceHolder holder, Class type, boolean firstOnly ) {
        ArrayList list = new ArrayList();
        if(holder != null) {
            collectReferences( list, holder, type, firstOnly );
        }
        return list;
    }

    private static void collectReferences( ArrayList list, ReferenceHolder holder, Class type, boolean firstOnly ) {
        Object[] referencedObjects = holder.getReferencedObjects();
        for( int i = 0; i < referencedObjects.length; i++ ) {
            // firstOnly returns from the current level after a match.
            if(referencedObjects[i].getClass() == type) {
                list.add( referencedObjects[i] );
                if(firstOnly) {
                    return;
                }
            }
            if(referencedObjects[i] instanceof ReferenceHolder) {
                collectReferences( list, (ReferenceHolder)referencedObjects[i], type, firstOnly );
            }
        }
    }

    /**
     * Surrounding whitespace is trimmed and the class is initialized through the shared loader, so
     * classes from added library directories are found.
     */
    public static Class loadClass( String name ) throws ClassNotFoundException {
        return Class.forName( name.trim(), true, classLoader );
    }

    /**
     * Cuts the image to the viewport, aligned horizontally and vertically
     * (2 = center, 3 = right/bottom, else left/top).
     */
    public static Image cropToViewport( Image image, int viewportWidth, int viewportHeight, int horizontalAlign,
            int verticalAlign ) throws IllegalArgumentException {
        // Returns the image unchanged when it already fits; otherwise it copies a part of viewport
        // size, where align 2 takes the middle and 3 the end. A 400-wide image in a 300-wide
        // viewport, centered, starts at x=(400-300)*0.5=50. Non-positive viewport sizes throw.
        if(image == null) {
            return null;
        }
        int height = image.getHeight( ImageUtils.component );
        int width = image.getWidth( ImageUtils.component );
        if(!(image instanceof BufferedImage)) {
            waitForImage( image );
        }
        if(viewportWidth >= width && viewportHeight >= height) {
            return image;
        }
        if(viewportWidth <= 0) {
            throw new IllegalArgumentException( "ViewportWidth must be greater than 0. viewportWidth: " + viewportWidth );
        }
        if(viewportHeight <= 0) {
            throw new IllegalArgumentException( "ViewportHeight must be greater than 0. viewportHeight: "
                    + viewportHeight );
        }
        double verticalFactor;
        switch(verticalAlign) {
        case 2:
            verticalFactor = 0.5;
            break;
        case 3:
            verticalFactor = 1.0;
            break;
        default:
            verticalFactor = 0.0;
            break;
        }
        double horizontalFactor;
        switch(horizontalAlign) {
        case 2:
            horizontalFactor = 0.5;
            break;
        case 3:
            horizontalFactor = 1.0;
            break;
        default:
            horizontalFactor = 0.0;
            break;
        }
        // Negative dimensions, which AWT reports while a size is not known yet, raise
        // IllegalArgumentException below.
        if(width >= 0 && height >= 0) {
            int newWidth = Math.min( viewportWidth, width );
            int newHeight = Math.min( viewportHeight, height );
            int x = (int)(image.getWidth( null ) * horizontalFactor - newWidth * horizontalFactor);
            int y = (int)(image.getHeight( null ) * verticalFactor - newHeight * verticalFactor);
            Image result = ImageUtils.createImage( newWidth, newHeight );
            result.getGraphics().drawImage( image, -x, -y, ImageUtils.component );
            return result;
        }
        throw new IllegalArgumentException( "Illegal image dimension. Width: " + width + ", Height: " + height );
    }

    /**
     * The cropping values are divided by 15 before cropping, the same factor createFont applies to
     * sizes.
     */
    static Image applyCropping( Image image, AbstractPictureElement element ) {
        return cropImage( image, element.getLeftCropping() / 15, element.getTopCropping() / 15,
                element.getRightCropping() / 15, element.getBottomCropping() / 15 );
    }

    /**
     * Returns a copy without the given margins: a 200x100 image with left 10 and right 20 becomes
     * 170x100. No cropping returns the same image, margins that leave nothing return null, and an
     * unknown size throws.
     */
    public static Image cropImage( Image image, int left, int top, int right, int bottom ) {
        if(left == 0 && top == 0 && right == 0 && bottom == 0) {
            return image;
        }
        int width = image.getWidth( ImageUtils.component );
        int height = image.getHeight( ImageUtils.component );
        if(!(image instanceof BufferedImage)) {
            waitForImage( image );
        }
        if(width > 0 && height > 0) {
            int newWidth = width - left - right;
            int newHeight = height - top - bottom;
            if(newWidth > 0 && newHeight > 0) {
                Image result = ImageUtils.createImage( newWidth, newHeight );
                result.getGraphics().drawImage( image, -left, -top, ImageUtils.component );
                return result;
            }
            return null;
        }
        throw new IllegalArgumentException( "Image Dimension < 0." );
    }

    /**
     * Waits up to 10 seconds and returns the MediaTracker status flags; an interrupt or other
     * failure still returns the current status.
     */
    public static int waitForImage( Image image ) {
        MediaTracker tracker = new MediaTracker( ImageUtils.component );
        try {
            tracker.addImage( image, 0 );
            tracker.waitForAll( 10000L );
            return tracker.statusAll( false );
        } catch( Exception e ) {
            if(isWarningEnabled()) {
                logThrowable( e );
            }
            return tracker.statusAll( false );
        }
    }

    public static Image loadImageFromUrl( URL url, int width, int height ) {
        Image image = null;
        if(url != null) {
            try {
                // The whole image is read into memory so the decoder sees all bytes at once.
                InputStream in = url.openStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                StreamCopier copier = new StreamCopier( in, buffer );
                copier.copy();
                byte[] data = buffer.toByteArray();
                Decoder decoder = ImageDecoderFactory.createDecoder( data, 0, data.length );
                if(decoder == null) {
                    if(isWarningEnabled()) {
                        logError( "Could not create decoder for image url (" + url + ")." );
                    }
                    return null;
                }
                try {
                    in.close();
                } catch( IOException e ) {
                }
                // Sizes are divided by 7.5 as in loadPictureImage; the image is returned only if
                // it loaded completely within waitForImage's limit.
                image = decoder.getScaledImage( (int)(width / 7.5), (int)(height / 7.5) );
                // MediaTracker.COMPLETE
                if(waitForImage( image ) == 8) {
                    return image;
                }
                return null;
            } catch( IOException e ) {
                image = null;
                if(isErrorEnabled()) {
                    logError( "Could not open connection to image url (" + url + "). Caused by:" + e.getMessage() );
                }
                return image;
            }
        }
        return image;
    }

    /**
     * Only at verbose level; figures are whole megabytes, and used is total minus free.
     */
    public static void logMemory( String msg ) {
        if(isVerboseEnabled()) {
            Runtime r = Runtime.getRuntime();
            long total = r.totalMemory();
            long free = r.freeMemory();
            total = total / 1024L / 1024L;
            free = free / 1024L / 1024L;
            logVerbose( "Memory at \"" + msg + "\": " + "total=" + memoryFormat.format( total ) + "\t" + "free="
                    + memoryFormat.format( free ) + "\t" + "used=" + memoryFormat.format( total - free ) );
        }
    }

    /**
     * Copies both tables into a new one, with b overwriting a for equal keys. keys() returns only
     * a table's own entries, so defaults are not copied.
     */
    static Properties mergeProperties( Properties a, Properties b ) {
        Properties result = new Properties();
        Enumeration keys = a.keys();
        while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            result.put( key, a.get( key ) );
        }

        keys = b.keys();
        while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            result.put( key, b.get( key ) );
        }
        return result;
    }

    //
    // Property access
    //

    static int getIntProperty( Properties p, String key, int def ) {
        // Blank or missing values give def, and unparsable ones are logged and also give def; the
        // long and boolean readers below follow the same rule.
        int res;
        try {
            String s = p.getProperty( key );
            if((null == s) || (0 == (s = s.trim()).length())) {
                res = def;
            } else {
                res = Integer.parseInt( s );
            }
        } catch( Throwable t ) {
            logStackTrace( t );
            res = def;
        }
        return res;
    }

    private static long getLongProperty( Properties p, String key, long def ) {
        long res;
        try {
            String s = p.getProperty( key );
            if((null == s) || (0 == (s = s.trim()).length())) {
                res = def;
            } else {
                res = Long.parseLong( s );
            }
        } catch( Throwable t ) {
            logStackTrace( t );
            res = def;
        }
        return res;
    }

    private static boolean getBooleanProperty( Properties p, String key, boolean def ) {
        boolean res;
        try {
            String s = p.getProperty( key );
            if((null == s) || (0 == (s = s.trim()).length())) {
                res = def;
            } else {
                // Boolean.valueOf is true only for "true" in any case; other text gives false, not
                // the default.
                res = Boolean.valueOf( s ).booleanValue();
            }
        } catch( Throwable t ) {
            logStackTrace( t );
            res = def;
        }
        return res;
    }

    /**
     * Returns the URL only if it can be opened; null input or any failure gives null.
     */
    private static URL validateUrl( URL url ) {
        try {
            InputStream in = url.openStream();
            in.close();
            return url;
        } catch( Throwable t ) {
            return null;
        }
    }

    public static void logInfo( String message ) {
        Log.logFatal( message );
    }

    public static void logWarning( String message ) {
        Log.logError( message );
    }

    public static void logException( Throwable e ) {
        Log.logError( e );
    }

    public static void logError( String s ) {
        Log.logWarn( s );
    }

    public static void logThrowable( Throwable t ) {
        Log.logWarn( t );
    }

    public static void logMessage( Object msg ) {
        Log.logInfo( msg );
    }

    public static void logDebug( Object msg ) {
        Log.logDebug( msg );
    }

    public static void logVerbose( Object msg ) {
        Log.logVerbose( msg );
    }

    public static boolean isLoggingEnabled() {
        return Log.isEnabled();
    }

    static void logDetail( Object msg ) {
        Log.logStatus( msg );
    }

    /**
     * this method writes a stack trace only while the log level is set to
     * verbose level to keep the logging as small as possible
     * 
     * @param t
     *            the throwable
     */
    public static void logStackTrace( Throwable t ) {
        Log.logStackTrace( t );
    }

    static boolean isFontAutoScaling() {
        return fontAutoScaling;
    }

    static boolean isExecuteSqlWithoutSF() {
        return executeSqlWithoutSF;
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

    /**
     * Reads the same License flag that initialize uses as its run-once guard.
     */
    static boolean isInitialized() {
        return License.isLicenseOk();
    }

    /**
     * Setting it to false lets the next initialize run again; true makes initialize return at
     * once.
     */
    static void setStarted( boolean yesNo ) {
        License.setLicenseOk( yesNo );
    }

    static String getCoreFile() {
        return coreFile;
    }

    static boolean isLogData() {
        return logData;
    }

    static boolean isForceReload() {
        return forceReload;
    }

    static void setForceReload( boolean y ) {
        forceReload = y;
    }

    static boolean isHasGroupTree() {
        return hasGroupTree;
    }

    static boolean isCompressedPdf() {
        return compressedPdf;
    }

    static int getQueryTimeout() {
        return queryTimeout;
    }

    static ObjectList getRequestHandlers() {
        return requestHandlers;
    }

    /**
     * Passes whether a properties file was found, which License uses for its message.
     */
    static String getLicenseName() {
        return License.getLicenseMessage(propertiesUrl != null);
    }

    static HashMap getCacheMap() {
        return License.getHostNames();
    }

    static int getLicenseLevel() {
        return License.getClientCount();
    }

    public static void setCacheMap( HashMap p ) {
        License.setHostNames( p );
    }

    /**
     * In milliseconds.
     */
    public static int getEngineCacheTimeout() {
        return engineCacheTimeout;
    }

    public static void setEngineCacheTimeout( int i ) {
        engineCacheTimeout = i;
    }

    public static int getMaxSessions() {
        return License.getMaxSessions();
    }

    public static String getLicenseTypeName() {
        return License.getLicenseName();
    }

    public static boolean isEvaluation() {
        return License.isExpired();
    }

    public static String getCacheDbDriverClass() {
        return cacheDbDriverClass;
    }

    public static String getCacheDbPassword() {
        return cacheDbPassword;
    }

    public static String getCacheDbUrl() {
        return cacheDbUrl;
    }

    public static String getCacheDbUsername() {
        return cacheDbUsername;
    }

    public static boolean isDebug() {
        return debugFlag;
    }

    public static String getCacheHdRootDirectory() {
        return cacheHdRootDirectory;
    }

    public static int getCacheHdSubDirectory() {
        return cacheHdSubDirectory;
    }

    public static int getCacheType() {
        return cacheType;
    }

    /**
     * Only changes the field; the cache started by initialize is not restarted here.
     */
    public static void setCacheType( int i ) {
        cacheType = i;
    }

    public static boolean isProductLocked() {
        return License.isLocked();
    }

    public static int getMaxUsers() {
        return License.getMaxUsers();
    }

    public static boolean isTrialMode() {
        return License.isLoadBalancingEnabled();
    }

    public static String getFormulaExpanderClass() {
        return formulaExpanderClass;
    }

    public static boolean isSchedulerEnabled() {
        return schedulerEnabled;
    }

    /**
     * The loader from the latest initClassLoader run; initialize replaces it, so an older
     * reference keeps the old loader.
     */
    public static ClassLoader getClassLoader() {
        return classLoader;
    }

    static URL getPropertiesUrl() {
        return propertiesUrl;
    }

    static void setPropertiesUrl( URL propertiesUrl ) {
        ReportViewerSupport.propertiesUrl = propertiesUrl;
    }

    static void setConfigUrl( URL configUrl ) {
        ReportViewerSupport.configUrl = configUrl;
    }

    /**
     * The value parsed in the static block, or 1.4 if parsing failed.
     */
    public static double getJavaVersion() {
        return javaVersion;
    }

    public static boolean isWindows() {
        return isWindows;
    }

    /**
     * find a report url based on the key of the report parameter
     * 
     * @param p properties to find the report. The report should be part of it. 
     */
    public static void resolveReportUrl( Properties p ) {
        // Replaces the report property with a resolved URL string. Results are cached under the
        // raw parameter so each name is resolved once; a name that cannot be resolved is not
        // cached and leaves p unchanged.
        String reportParameter = p.getProperty( "report" );
        if(reportParameter == null) {
            return;
        }

        Object report;
        // Lookup and store take the lock separately, so two threads may resolve the same name at
        // the same time; the later put wins.
        synchronized( reportUrlCache ) {
            report = reportUrlCache.get( reportParameter );
        }
        if(report == null) {
            report = createReportUrl( reportParameter, p.getProperty( "http_server_port" ) );
        }
        if(report == null) {
            return;
        }
        if(isDetailEnabled()) {
            logDebug( "Found report URL " + reportParameter + " maps to:" + report );
        }
        synchronized( reportUrlCache ) {
            reportUrlCache.put( reportParameter, report );
        }
        // The URL's text goes back into the request, so later code sees a full URL.
        p.put( "report", report.toString() );
    }

    /**
     * Tries the text as an absolute URL first. With a scheme it then tries the rest decoded in two
     * ways; without one it tries it as a file URL, against the server port and decoded against the
     * port. Last it is taken relative to the working directory. Each candidate must pass the
     * report check in createUrl.
     */
    static URL createReportUrl( String report, String port ) {
        // try direct URL
        URL url = createUrl( null, report );
        if(url != null) {
            return url;
        }
        // checks if we have a protocol prefix
        int i;
        // A colon after at least two characters marks a scheme; "C:/r.rpt" has it at index 1 and
        // takes the other branch.
        if((i = report.indexOf( ':' )) > 1) {
            // Handle Report file URL with URL encoded parameters
            String base = report.substring( 0, i + 1 );
            String ref = report.substring( i + 1 );
            String fileUrlString = ReportKeyFactory.decodeUrl( ref, null );
            // Only tried when decoding changed the text.
            if(!fileUrlString.equals( ref )) {
                url = createUrl( null, base + fileUrlString );
                if(url != null) {
                    return url;
                }
            }
            // The second attempt decodes as UTF-8.
            String fileUrlStringUtf8 = ReportKeyFactory.decodeUrl( ref, "UTF8" );
            if(!fileUrlStringUtf8.equals( ref )) {
                url = createUrl( null, base + fileUrlStringUtf8 );
                if(url != null) {
                    return url;
                }
            }
        } else {
            // explicit "file:" prefix
            url = createUrl( "file:", report );
            // createUrl resolves the name against "file:".
            if(url != null) {
                return url;
            }
            // try server root relative url
            url = createUrl( port, report );
            if(url != null) {
                return url;
            }
            // Handle normal encoded report file names
            String fileUrlString = ReportKeyFactory.decodeUrl( report, null );
            if(!report.equals( fileUrlString )) {
                url = createUrl( port, fileUrlString );
                if(url != null) {
                    return url;
                }
            }
            String fileUrlStringUtf8 = ReportKeyFactory.decodeUrl( report, "UTF8" );
            if(!report.equals( fileUrlStringUtf8 )) {
                url = createUrl( port, fileUrlStringUtf8 );
                if(url != null) {
                    return url;
                }
            }
        }
        // handle report as file relative to the working directory
        if(report.startsWith( "file:" )) {
            // A "file:" prefix is removed so the rest can be placed under the working directory.
            report = report.substring( 5 );
        }
        // The working directory and the report name are joined into one file URL.
        report = "file:/" + System.getProperty( "user.dir" ) + '/' + report;

        return createUrl( null, report );
    }

    /**
     * Returns the Engine of the current running thread. The thread must be an Engine Thread. This is normal the case
     * for functions of a report.
     * @return Engine of the current running engine thread or null if it is no Engine thread.
     */
    public static Engine getCurrentEngine() {
        // Only a worker thread whose current task is a ReportContext has an engine. Nested
        // contexts are replaced by their root, so code running for a subreport gets the main
        // report's engine.
        Engine result = null;
        Thread t=Thread.currentThread();
        if(!(t instanceof ThreadPool.WorkerThread)) {
            return null;
        }
        ThreadPool.WorkerThread tw=(ThreadPool.WorkerThread)t;
        Runnable task = tw.currentTask;
        if(task instanceof ReportContext) {
            ReportContext reportState = (ReportContext) task;
            if(reportState.nestingLevel>0) {
                reportState = reportState.getRootContext();
            }
            
            return reportState.getEngine();
        }
        return result;
    }
    
    /**
     * Null once detachClassLoaderListener has run.
     */
    static ArrayList getLoadedLibraries() {
        return loadedLibraries;
    }
}
