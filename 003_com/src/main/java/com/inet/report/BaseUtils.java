package com.inet.report;

import com.inet.designer.jnlp.BaseUpdateableClassLoader;
import com.inet.lib.util.DotNetUtils;
import com.inet.report.logging.StaticStreamLogger;
import com.inet.report.util.UpdateableClassLoader;
import com.inet.report.util.UpdateableClassLoaderImpl;
import com.inet.report.util.UrlUpdateableClassLoader;
import com.inet.viewer.SwingReportViewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

/**
 * This class constains a set of useful methods.
 */
public class BaseUtils {

    /** The major release version. */
    public final static int VERSION_MAJOR = 10;

    /** The minor release version. */
    public final static int VERSION_MINOR = 2;

    /** == false if the current build is a release build, true if it is a technical build. */
    public final static boolean IS_TECHNICAL_BUILD = false;

    /**
     * Used SAXParserFactory.
     */
    public static SAXParserFactory saxParserFactory = null;

    private static StaticStreamLogger logger = StaticStreamLogger.getInstance( "Config" );

    private final static String[] hexDigits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};

    private final static String ENCRYPT_XOR = "00";

    private static final String[] spaces = new String[] {makeSpaces( 0 ), makeSpaces( 1 ), makeSpaces( 2 ), makeSpaces( 3 ), makeSpaces( 4 ),
                                                      makeSpaces( 5 ), makeSpaces( 6 ), makeSpaces( 7 ), makeSpaces( 8 ), makeSpaces( 9 ),
                                                      makeSpaces( 10 ), };

    // == Setup the logstream ==
    static {
        logger.setLogStream( System.out );
        logger.setLogLevel( 3 );
    }
    private static final int KEY_LENGTH = 16;

    /**
    * Returns the used version.
    */
    public static String getVersion() {
        StringBuffer buffer = new StringBuffer();
        try {
            String version = System.getProperty( "test.versionOverride" );
            if( version != null ) {
                return version;
            }
        } catch( Throwable t ) {
            // ignore
        }

        buffer.append( VERSION_MAJOR );
        buffer.append( "." );
        buffer.append( VERSION_MINOR );
        buffer.append( "." );
        buffer.append( "41" );
        buffer.append( SwingReportViewer.getVersionSuffix() );
        return buffer.toString();
    }

    /**
     * Sets the logger to be used for all further logs.
     *
     * @param logger the logger to use, != null
     */
    public static void setLogger( StaticStreamLogger logger ) {
        if( logger == null ) {
            throw new IllegalArgumentException( "logger may not be null" );
        }
        BaseUtils.logger = logger;
    }

    /**
     * Returns the logger used for all logs of reporting.
     * 
     * @return the logger used for all logs of reporting.
     */
    public static StaticStreamLogger getLogger() {
        return logger;
    }
 
    /**
     * If this method returns true, the engine is at verbose logging (log level paranoid).
     * 
     * @return true, means the engine is at verbose logging (log level paranoid).
     */
    public static boolean isParanoid() {
        return getLogLevel() >= 5;
    }

    /**
     * If this method returns true, the engine is at verbose logging (log level debug).
     * 
     * @return true, means the engine is at verbose logging (log level debug).
     */
    public static boolean isDebug() {
        return getLogLevel() >= 4;
    }

    /**
     * If this method returns true, the engine is at verbose logging (log level info).
     * 
     * @return true, means the engine is at verbose logging (log level info).
     */
    public static boolean isInfo() {
        return getLogLevel() >= 3;
    }

    /**
     * If this method returns true, the engine may log warnings (log level warning).
     * 
     * @return true, means the engine may log warnings (log level warning).
     */
    public static boolean isWarn() {
        return getLogLevel() >= 2;
    }

    /**
     * If this method returns true, the engine may log errors (log level error).
     * 
     * @return true, means the engine may log errors (log level error).
     */
    public static boolean isError() {
        return getLogLevel() >= 1;
    }

    /**
     * Log a fatal error at the given logger.
     *
     * @param msge the error message to log
     */
    public static void fatal( String msge ) {
        if( logger == null ) {
            return;
        }
        logger.fatal( msge );
    }

    /**
     * Log an error at the given logger.
     *
     * @param msg the error message to log
     */
    public static void error( String msg ) {
        if( logger == null ) {
            return;
        }
        logger.error( msg );
    }

    /**
     * Log an error at the given logger.
     *
     * @param msg the error message to log
     */
    public static void error( Throwable msg ) {
        if( logger == null ) {
            return;
        }
        logger.error( msg );
    }

    /**
     * Log a warning at the given logger.
     *
     * @param msg the warning message to log
     */
    public static void warning( String msg ) {
        if( logger == null ) {
            return;
        }
        logger.warn( msg );
    }

    /**
     * Log a warning at the given logger.
     *
     * @param msg the throwable to log as warning
     */
    public static void warning2( Throwable msg ) {
        if( logger == null ) {
            return;
        }
        logger.warn( msg );
    }

    /**
     * Log an info at the given logger.
     *
     * @param msg the info message to log
     */
    public static void info( Object msg ) {
        if( logger == null ) {
            return;
        }
        logger.info( msg );
    }

    /**
     * Log a debug message at the given logger.
     *
     * @param msg the debug message to log
     */
    public static void debug( Object msg ) {
        if( logger == null ) {
            return;
        }
        logger.debug( msg );
    }

    /**
     * Log a paranoid message at the given logger.
     *
     * @param msg the paranoid message to log
     */
    public static void paranoid( Object msg ) {
        if( logger == null ) {
            return;
        }
        logger.paranoid( msg );
    }

    /**
     * Returns if the logstream is enabled.
     *
     * @return boolean true if logstream is enabled
     */
    public static boolean isLoggerEnabled() {
        if( logger == null ) {
            return false;
        }
        return logger.isEnabled();
    }

    /**
     * Sets the logstream status information.
     *
     * @param s the status comment
     */
    public static void status( Object s ) {
        if( logger == null ) {
            return;
        }
        logger.status( s );
    }

    /**
     * Writes the given throwable to the log file for debug purposes.
     *
     * @param t to write to the logstream
     */
    public static void printStackTrace( Throwable t ) {
        if( logger == null ) {
            return;
        }
        logger.printStackTrace( t );
    }

    /**
     * Sets the log level that determines which trace messages will be logged.
     *
     * @param level the new log level
     */
    public static void setLogLevel( int level ) {
        if( logger == null ) {
            return;
        }
        logger.setLogLevel( level );
    }

    /**
     * Sets the date format.
     *
     * @param format according to SimpleDateFormat
     */
    public static void setLogDateFormat( String format ) {
        StaticStreamLogger.setDateFormat( new SimpleDateFormat( format ) );
    }

    /**
     * Closes the logstream.
     */
    public static void closeLogStream() {
        if( logger == null ) {
            return;
        }
        logger.closeLogStream();
    }

    /**
     * Returns the PrintStream used for logging.
     *
     * @return PrintStream used fur logging
     */
    public static PrintStream getLogStream() {
        if( logger == null ) {
            return null;
        }
        return logger.getLogStream();
    }

    /**
     * Returns the level of logging information.
     *
     * @return the level of logging information.
     */
    public static int getLogLevel() {
        if( logger == null ) {
            return 0;
        }
        return logger.getLogLevel();
    }

    /**
     * Set a LogStream which receives status information from the engine.
     *
     * @param stream the logStream which should be attached
     */
    public static void setLogStream( java.io.PrintStream stream ) {
        if( logger == null ) {
            return;
        }
        logger.setLogStream( stream );
    }

    /**
     * Convert the given string to bytes.
     *
     * @param string String to convert
     * @return byte converted byte
     */
    public static byte[] getBytes( String string ) {
        byte[] data = new byte[string.length()];
        for( int i = 0; i < string.length(); i++ ) {
            data[i] = (byte)string.charAt( i );
        }
        return data;
    }

    /**
     * Convert the given string to UTF8 byte representation.
     *
     * @param string String to convert
     * @return byte converted byte as UTF8
     */
    public static byte[] toUtf8Bytes( String string ) {
        if( string == null ) {
            return null;
        }
        try {
            return string.getBytes( "UTF8" );
        } catch( UnsupportedEncodingException ex ) {
            // can not happen, ignore empty
        }
        return string.getBytes();
    }

    /**
     * Convert the given byte representation to UTF8 string.
     *
     * @param data String to convert
     * @return string converted string as UTF8
     */
    public static String fromUtf8Bytes( byte[] data ) {
        if( data == null ) {
            return null;
        }
        try {
            return new String( data, "UTF-8" );
        } catch( UnsupportedEncodingException ex ) {
            return new String( data );
        }
    }

    /**
     * Makes a hex code of the given bytes.
     * 
     * @param data data to convert
     * @return hex string which represents the given data.
     */
    private static String toHex( byte[] data ) {
        StringBuffer sb = new StringBuffer( data.length * 2 );
        for( int i = 0; i < data.length; i++ ) {
            sb.append( hexDigits[(data[i] >> 4) & 0x0f] );
            sb.append( hexDigits[(data[i]) & 0x0f] );
        }
        return sb.toString();
    }

    /**
     * Encrypt the given text as a hex string.
     * 
     * @param text text to en-crypt
     * @return en-crypted password
     */
    public static String encrypt( String text ) {
        if( text == null ) {
            return "";
        }

        // encrption with key
        byte[] key = new byte[KEY_LENGTH];
        Random rand = new Random();
        rand.nextBytes( key );
        byte[] pdata = text.getBytes();
        byte[] data = new byte[(pdata.length + 2 + 15) & 0x7ffffff0];
        rand.nextBytes( data );// initialize the unused data with random data
        for( int i = 0; i < 2; i++ ) {
            data[i] = (byte)(pdata.length >> (i * 8));
        }
        System.arraycopy( pdata, 0, data, 2, pdata.length );

        byte last = 0;
        for( int i = 0; i < data.length; i++ ) {
            byte next = data[i];
            data[i] = (byte)(data[i] ^ last ^ key[i % 15]);
            last = next;
        }
        return ENCRYPT_XOR + toHex( key ) + toHex( data );
    }

    /**
     * Returns the bytes from the given string as hex. This is the opposite operation than {@link #toHex(byte[])}.
     * 
     * @param data data to convert
     * @return byte converted string
     */
    private static byte[] fromHex( String data ) {
        byte[] b = new byte[data.length() / 2];
        for( int i = 0; i < b.length; i++ ) {
            b[i] = (byte)Integer.parseInt( data.substring( 2 * i, 2 * i + 2 ), 16 );
        }
        return b;
    }

    /**
     * From the non-empty data return the cleared password. This is the opposite operation than {@link #encrypt(String)}.
     * 
     * @param text not null text
     * @return de-crypted password
     */
    public static String decrypt( String text ) {
        if( text == null ) {
            return "";
        }
        if( text.startsWith( ENCRYPT_XOR ) ) {
            int pos = ENCRYPT_XOR.length();
            byte[] key = fromHex( text.substring( pos, pos += (KEY_LENGTH * 2) ) );
            byte[] data = fromHex( text.substring( pos ) );
            byte last = 0;
            for( int i = 0; i < data.length; i++ ) {
                last = (data[i] = (byte)(data[i] ^ last ^ key[i % 15]));
            }
            int len = (data[0] & 0xff) + ((data[1] & 0xff) << 8);
            return new String( data, 2, len );
        }
        return text;
    }

    /**
     * Create a string that contains only spaces
     * 
     * @param intend number of intend spaces
     * @return string with whitespaces
     */
    public static String getSpaces( int intend ) {
        if( intend < 0 || intend >= spaces.length) {
            return makeSpaces( intend );
        } else {
            return spaces[intend];
        }
    }

    /**
     * Create a string that contains only spaces
     * @param intend number of spaces
     * @return spaces
     */
    private static String makeSpaces( int intend ) {
        char[] d = new char[Math.max( 0, intend ) * 2];
        Arrays.fill( d, ' ' );
        return new String( d );
    }

    /**
     * Class loader used by the engine to load all classes. This classloader can be a
     * com.inet.report.util.UpdateableClassLoader, <code>instanceof<code> should be used to test this.
     */
    public static ClassLoader classLoader;

    final public static Class ownClass = BaseUtils.class; // class whose loader is the base of the engine's loader

    public static UpdateableClassLoader.ClassLoaderListener classLoaderListener = new UpdateableClassLoader.ClassLoaderListener() {

        @Override
        public void onUrlAdded( URL url ) {
            urls.add( url );
        }

    };

    public static ArrayList urls = new ArrayList();
    static {
        reloadClassLoader(); // call once on intialize to create the first
        // listener
    }

    /**
     * Returns the classloader that should be used to load classes.
     *
     * @return the class loader.
     */
    public static ClassLoader getUpdateableClassLoader() {
        return classLoader;
    }

    /**
     * The should be called after the class loader was reloaded.
     */
    public static void reloadClassLoader() {
        if( classLoader != null && classLoader instanceof UpdateableClassLoader ) {
            ((UpdateableClassLoader)classLoader).removeClassLoaderListener( classLoaderListener );
        }
        classLoader = ownClass.getClassLoader();
        try {
            if( classLoader instanceof BaseUpdateableClassLoader ) { // may be the parent is supporting it
                if( isDebug() ) {
                    debug( "Use parent classloader as updatable." );
                }
                classLoader = new UpdateableClassLoaderImpl( (BaseUpdateableClassLoader)classLoader );
            } else {
                if( isDebug() ) {
                    debug( "Use URLUpdateableClassLoader." );
                }
                classLoader = new UpdateableClassLoaderImpl( new UrlUpdateableClassLoader( classLoader ) );
            }
        } catch( SecurityException e ) {
            if( isWarn() ) {
                warning( "[UpdateableClassLoader] no UpdateableClassLoader available" );
                warning2( e );
            }
        }
        if( classLoader instanceof UpdateableClassLoader ) {
            ((UpdateableClassLoader)classLoader).addClassLoaderListener( classLoaderListener );
        }
    }

    /**
     * Call Class.forName with the given class loader. On .NET the name is also tried with the "cli." prefix.
     *
     * @param className to load
     * @return class for name
     * @throws ClassNotFoundException exception
     */
    private static Class classForName( String className, ClassLoader classLoader ) throws ClassNotFoundException {
        try {
            return Class.forName( className.trim(), true, classLoader );
        } catch( ClassNotFoundException e ) {
            if( DotNetUtils.isDotNet() ) {
                try {
                    return Class.forName( "cli." + className.trim(), true, classLoader );
                } catch( ClassNotFoundException e2 ) {
                    //ignore
                }
            }
            throw e; // throw first exception
        }
    }


    /**
     * Call Class.forName with the current UpdateableClassLoader and fall back to the context class loader.
     *
     * @param className to load
     * @return class for name
     * @throws ClassNotFoundException exception
     */
    public static Class classForName( String className ) throws ClassNotFoundException {
        try {
            return classForName( className.trim(), classLoader );
        } catch( ClassNotFoundException e ) {
            return classForName( className.trim(), Thread.currentThread().getContextClassLoader() ); // Try the context classloader
        }
    }

    /**
     * Checks if the given keyStore is valid.
     *
     * @param type the key store type
     * @param path the path to the key store
     * @param password the password of the key store
     * @param keyName the key name, if empty the first alias is used
     * @param keyPassword the key password, if empty it will be the password
     * @return null or the error message if not valid
     */
    public static String checkKeyStore( String type, String path, String password, String keyName, String keyPassword ) {
        String errorMessage = null;
        KeyStore keyStore = null;
        if( type == null || type.trim().length() == 0 ) {
            errorMessage = "key store type not defined";
        } else if( path == null || path.trim().length() == 0 ) {
            errorMessage = "key store path not defined";
        } else if( password == null || password.trim().length() == 0 ) {
            errorMessage = "key store password not defined";
        } else {
            char[] keyPass = password.toCharArray();
            try {
                keyStore = KeyStore.getInstance( type );
            } catch( KeyStoreException ex ) {
                errorMessage = ex.getMessage();
            }
            if( keyStore != null ) {
                try {
                    keyStore.load( new FileInputStream( path ), keyPass );
                } catch( FileNotFoundException e ) {
                    errorMessage = "file " + path + " not found";
                } catch( IOException e ) {
                    String msg = e.getMessage();
                    if( msg.indexOf( "password" ) == -1 ) {
                        String type2 = detectKeyStoreType( path );
                        if( type2 != null ){
                            if( !type2.equalsIgnoreCase( type ) ) {
                                errorMessage = "Incorrect keystore format. Please try to take " + type2 + " format";
                            } else {
                                if( type.equalsIgnoreCase( "PKCS12" ) ) {
                                    int pos = msg.indexOf( ':' );
                                    if( pos != -1 && pos < msg.length() - 1 ) {
                                        msg = msg.substring( 0, pos );
                                    }
                                    errorMessage = "Keystore was tampered with, or password was incorrect: " + msg;
                                } else {
                                    errorMessage = msg;
                                }
                            }
                        } else {
                            errorMessage = "Unknown format of key store";
                        }
                    } else {
                        errorMessage = msg;
                    }
                } catch( NoSuchAlgorithmException e ) {
                    errorMessage = e.getMessage();
                } catch( CertificateException e ) {
                    errorMessage = e.getMessage();
                }
            }
        }
        if( keyStore != null && errorMessage == null ) {
            if( keyPassword == null || keyPassword.length() == 0 ) {
                keyPassword = password;
            }
            if( keyName == null || keyName.length() == 0 ) {
                try {
                    keyName = (String)keyStore.aliases().nextElement();
                } catch( KeyStoreException e ) {
                    errorMessage = "no key found: " + e.getMessage();
                }
            }
            char[] keyPass = keyPassword.toCharArray();
            try {
                if( keyStore.getKey( keyName, keyPass ) == null ) {
                    errorMessage = "incorrect key name";
                }
            } catch( NoSuchAlgorithmException e ) {
                errorMessage = "algorithm not supported: " + e.getMessage();
            } catch( Throwable e ) {
                String msg = e.getLocalizedMessage();
                if( type.equalsIgnoreCase( "PKCS12" ) ) {
                    int pos = msg.indexOf( ':' );
                    if( pos != -1 && pos < msg.length() - 1 ) {
                        msg = msg.substring( 0, pos );
                    }
                }
                errorMessage = "incorrect key password: " + msg;
            }
            try {
                if( errorMessage == null && keyStore.getCertificate( keyName ) == null ) {
                    errorMessage = "certificate not found";
                }
            } catch( KeyStoreException e ) {
                errorMessage = "reading certificates failed: " + e.getLocalizedMessage();
            }
        }

        return errorMessage;
    }

    /**
     * Tries to check the type of KeyStore for the specified file.
     * @param fileName - the name of file for checking
     * @return keyStoreType as string
     */
    private static String detectKeyStoreType( String fileName ) {
        String retstring = null;
        try {
            FileInputStream fis = new FileInputStream( fileName );
            byte[] data = new byte[4];
            fis.read( data );
            if ( data[0] == 48 && data[1] == -126 ) {
                retstring = "PKCS12";
            } else if ( data[0] == -2 && data[1] == -19 && data[2] == -2 && data[3] == -19 )  {
                retstring = "JKS";
            } else if ( data[0] == -50 && data[1] == -50 && data[2] == -50 && data[3] == -50 ) {
                retstring = "JCEKS";
            }
        } catch( Throwable e ) {
            // we do not want to break anything here
            // just ignore
        }
        return retstring;
    }

    /**
     * Return the url for the given url string. The url may only be url string or a file name.
     * 
     * @param urlString the url to load
     * @return a valid url or null.
     */
    public static URL getURL( String urlString ) {
        URL url = null;
        try {
            url = new URL( urlString );
        } catch( MalformedURLException e1 ) {// try by file 

        }
        if( url == null ) {
            try {
                url = new File( urlString ).toURI().toURL();
            } catch( MalformedURLException e1 ) {

            }
        }
        return url;
    }

    /**
     * Adds class loader url's to the classloader.
     * 
     * @param urlString urls separated by ','
     */
    public static void addClassPath( String urlString ) {

        if( !(classLoader instanceof UpdateableClassLoader) ) {
            return;
        }
        for( URL url : parseUrls( urlString ) ) {
            if( classLoader instanceof UpdateableClassLoader ) {
                ((UpdateableClassLoader)classLoader).addUrl( url );
            } else {
                if( isDebug() ) {
                    debug( "[UpdateableClassLoader] NO UpdateableClassLoader available: can not add "
                            + url.toString() + " to the classpath" );
                }
            }
        }
    }

    /**
     * Parse entries of a urls string like "data/jasperreports-jdt, data/jasperreports.jar".
     * 
     * @param urlString
     *            the string to parse
     * @return a list of create urls.
     */
    public static List<URL> parseUrls( String urlString ) {

        // remove empty urls first 
        HashSet<String> urlList = new HashSet<String>();
        String[] splitted = urlString.split( "," );
        for( String url : splitted ) {
            String u = url.trim();
            if( u.length() > 1 ) {
                urlList.add( u );
            }
        }
        ArrayList<URL> urls = new ArrayList<URL>();
        for( String url : urlList ) {
            if( url.endsWith( ".jar" ) || url.endsWith( ".zip" ) || url.endsWith( ".dll" ) ) {
                try {
                    urls.add( new URL( url ) );
                    continue;
                } catch( MalformedURLException ex ) {
                    // try as file path, else as directory
                    if( new File( url ).isFile() ) {
                        urls.add( getURL( url ) );
                        continue;
                    }
                }
            } 
            File f = new File( url );
            if( f.exists() && f.isDirectory() ) {
                addJarsFromDirectory( urls, f );
            } else {
                if( isDebug() ) {
                    debug( "file or directory at location " + url + " not found." );
                }
            }
        }

        return urls;
    }

    /**
     * Adds all jar and library files that are at this directory and sub directories to the jar list.
     */
    private static void addJarsFromDirectory( List<URL> urls, File dir ) {
        File[] children = dir.listFiles();
        if( children != null ) {
            for( int i = 0; i < children.length; i++ ) {
                File f = children[i];
                if( f.isFile() ) {
                    String name = f.getName().toLowerCase();
                    if( name.endsWith( ".jar" ) || name.endsWith( ".zip" ) ||  name.endsWith( ".dll" ) ) {
                        try {
                            urls.add( f.toURI().toURL() );
                        } catch( MalformedURLException ex ) {
                            // ignore not readable jars
                        }
                    }
                } else {
                    addJarsFromDirectory( urls, f );
                }
            }
        }
    }

    /**
     * Return the sax parser factory, that should be used by the system property SAXParserFactory.
     * @return the sax parser factory, that should be used by the system property SAXParserFactory.
     */
    public static SAXParserFactory newSaxParserFactory() {
        if (saxParserFactory != null) {
            return saxParserFactory;
        } else {
            try {
                Class saxClass = classForName( "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl" );
                return (SAXParserFactory)saxClass.newInstance();
            } catch( Exception e ) {
                info( "SAXParserFactory: " + e.getMessage() );
                return SAXParserFactory.newInstance();
            }
        }
    }

    /**
     * Return the factory to create ducuments. Mostly for XML, that should be used by the system
     * property DocumentBuilderFactory to force the use of com.sun.org.apache.xerces.internal parser.
     * 
     * @return the factory to create ducuments. It is the default factory to prevent compatability problems.
     */
    public static DocumentBuilderFactory newDocumentBuilderFactory() {
        try {
            Class factoryClass = classForName( "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl" );
            return (DocumentBuilderFactory)factoryClass.newInstance();
        } catch( Exception e ) {
            info( "DocumentBuilderFactory: " + e.getMessage() );
            return DocumentBuilderFactory.newInstance();
        }
    }
    
    /**
     * test if the build in factory is used
     * @param factoryName the name of the factory
     */
    public static void checkForBuildInDocumentBuilderFactory( String factoryName ) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        if( !factory.getClass().getName().startsWith( "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactory" ) ) {
            warning( "You are using the DocumentBuilderFactory '" + factory.getClass().getName()
                + "' which is not the default factory. This may cause problem using the " + factoryName + "." );
        }
    }

    /**
     * Unknown file type.
     */
    public final static int FILE_INVALID = 0;

    /**
     * Crystal reports files.
     */
    public final static int FILE_CRYSTAL_REPORTS = 1;

    /**
     * XML report files.
     */
    public final static int FILE_CRYSTAL_CLEAR = 2;

    /**
     * Microsoft reports.
     */
    public final static int FILE_MICROSOFT_REPORTS = 3;

    /**
     * Xml reports in a zip container.
     */
    public final static int FILE_XML = 4;

    /**
     * A non file but a directory in a repository.
     */
    public final static int FILE_DIRECTORY = 5;

    /**
     * Method used for discovering the type of file for most kind of files that the engine can work with
     * @param bytes - the byte[] we are checking for file type
     * @return the type of file we are providing base on bytes content
     */
    public static int detectFileType( byte[] bytes ) {
        if( bytes == null || bytes.length == 0 ) {
            return FILE_INVALID;
        }
        // OLE2 file (as Crystal Reports files)
        if( bytes.length >= 512 && bytes[0] == (byte)0xd0 && bytes[1] == (byte)0xcf && bytes[2] == (byte)0x11
            && bytes[3] == (byte)0xe0 && bytes[4] == (byte)0xa1 && bytes[5] == (byte)0xb1 && bytes[6] == (byte)0x1a
            && bytes[7] == (byte)0xe1 ) {
            return FILE_CRYSTAL_REPORTS;
        }
        // ZIP file
        else if( bytes.length > 2 && bytes[0] == (byte)0x50 && bytes[1] == (byte)0x4b ) {
            return FILE_XML;
        }//XML file
        else {
            int i = 0;
            while( (bytes[i] & 0xff) != (int)('<') ) {
                i++;
                if( i >= bytes.length ) {
                    return FILE_INVALID;
                }
            }
            if( bytes.length > i + 60 && bytes[i] == (byte)'<' && bytes[i + 1] == (byte)'?'
                && (bytes[i + 2] | 0x20) == 'x' && (bytes[i + 3] | 0x20) == 'm' && (bytes[i + 4] | 0x20) == 'l' ) {
                i += 4;
                // skip to the first element after the declarations
                do {
                    i++;
                    if( i + 1 >= bytes.length ) {
                        return FILE_INVALID;
                    }
                } while( bytes[i] != (byte)'<' || bytes[i + 1] == '&' || bytes[i + 1] == '?'
                    || bytes[i + 1] == '%' || bytes[i + 1] == '!' );
                if( i + 6 < bytes.length ) {
                    if( bytes[i + 1] == (byte)'i'
                        && bytes[i + 2] == (byte)'n'
                        && bytes[i + 3] == (byte)'e'
                        && bytes[i + 4] == (byte)'t' ) {
                        return FILE_CRYSTAL_CLEAR;
                    } else if( bytes[i + 1] == (byte)'R' && bytes[i + 2] == (byte)'e' && bytes[i + 3] == (byte)'p'
                        && bytes[i + 4] == (byte)'o' && bytes[i + 5] == (byte)'r' && bytes[i + 6] == (byte)'t' ) {
                        return FILE_MICROSOFT_REPORTS;
                    }
                } else {
                    return FILE_INVALID;
                }
            }
            return FILE_INVALID;
        }
    }

    /**
     * Same as detectFileType(byte[]) but for InputStreams
     * @param is the InpuStream to be checked
     * @return int value based on the file type
     * @throws IOException if something goes wrong
     */
    public static int detectStreamFileType( InputStream is ) throws IOException {
        byte[] bytes = new byte[512];
        int read;
        for( int i = 0; i < bytes.length; i += read ) {
            read = is.read( bytes, i, bytes.length - i );
            if( read < 0 ) {
                break;
            }
        }
        return detectFileType( bytes );
    }

    /**
     * Logs the current memory usage with the given message. The method is only active in paranoid mode.
     * @param message the message to print out
     */
    public static void logMemory( String message ) {
        if( isParanoid() ) {
            Runtime runtime = Runtime.getRuntime();
            long total = runtime.totalMemory();
            long free = runtime.freeMemory();
            long max = runtime.maxMemory();

            final long MB = 1024 * 1024;

            StringBuilder sb = new StringBuilder();
            sb.append( "Memory at \"" ).append( message ).append( "\": " );
            sb.append( "max=" ).append( max / MB ).append( " MB\t" );
            sb.append( "total=" ).append( total / MB ).append( " MB\t" );
            sb.append( "free=" ).append( free / MB ).append( " MB\t" );
            sb.append( "used=" ).append( total / MB - free / MB ).append( " MB" );

            paranoid( sb.toString() );
        }
    }
    
    /**
     * Register a special protocol for getting data from repositories via url.
     */
    public static void registerRepositoryProtocol() {
        try {
            String s = System.getProperty( "java.protocol.handler.pkgs", "" );
            if( s.indexOf( "com.inet.protocol" ) < 0 ) {
                if( s.length() > 0 ) {
                    s = s + '|';
                }
                s += "com.inet.protocol";
                System.getProperties().put( "java.protocol.handler.pkgs", s );
            }
            try {
                Class repoClass = Class.forName( "com.inet.protocol.repo.Handler" );
                try {
                    // test first
                    new URL( "repo:x.rpt" );
                } catch( MalformedURLException ex ) {
                    // bind manually, try to ignore 
                    java.lang.reflect.Field f = java.net.URL.class.getDeclaredField( "handlers" );
                    f.setAccessible( true );
                    Hashtable<String, Object> handlers = (Hashtable<String, Object>)f.get( null );
                    handlers.put( "repo", repoClass.newInstance() );
                }
            } catch( Throwable t ) {
                if( isWarn() ) {
                    BaseUtils.warning( "Repository protocol handler unreachable, the protocol may be out of service." );
                    if( isDebug() ) {
                        BaseUtils.debug( t );
                    }
                }
            }
            new URL( "repo:x.rpt" ); // check if loaded
            if( isDebug() ) {
                BaseUtils.debug( "Repository protocol registered" );
            }
        } catch( Throwable e ) {
            if( isError() ) {
                BaseUtils.error( "Could not register the repository protocol." );
                BaseUtils.error( e );
            }
        }
    }
}
