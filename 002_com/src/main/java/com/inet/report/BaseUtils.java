package com.inet.report;

import com.inet.designer.jnlp.BaseUpdateableClassLoader;
import com.inet.lib.util.DotNetUtils;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.logging.StaticStreamLogger;
import com.inet.report.util.UpdateableClassLoader;
import com.inet.report.util.UrlUpdateableClassLoader;
import com.inet.report.util.GroupNode;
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
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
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
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

public class BaseUtils
{

    public static boolean IS_STANDALONE_SERVER = false;

    private static Charset utf8Charset = Charset.forName( "UTF8" );

    /**
     * the default saxParserFactory
     */
    public static SAXParserFactory saxParserFactory;

    public static ClassLoader updateableClassLoader = BaseUtils.class.getClassLoader();
    private static StaticStreamLogger logger = StaticStreamLogger.getInstance( "Config" );

    static
    {
        logger.setLogStream( System.out );
        // ensure that the BaseUtils is initialized on startup!
        DriverManager.getDrivers();
    }

    private static final String[] indentCache = new String[]{createSpaces( 0 ), createSpaces( 1 ), createSpaces( 2 ), createSpaces( 3 ),
                                                             createSpaces( 4 ), createSpaces( 5 ), createSpaces( 6 ), createSpaces( 7 ),
                                                             createSpaces( 8 ), createSpaces( 9 ), createSpaces( 10 )};

    /**
     * return the engine full version.
     * 
     * @return the full version
     */
    public static String getVersion()
    {
        StringBuffer result = new StringBuffer();
        try
        {
            String testOverrideProperty = System.getProperty( "test.versionOverride" );
            if( testOverrideProperty != null )
            {
                return testOverrideProperty;
            }
        }
        catch( Throwable ignore )
        {
            // ignore, use the built-in version
        }
        result.append( 13 );
        result.append( "." );
        result.append( 1 );
        result.append( "." );
        result.append( "225" );
        result.append( SwingReportViewer.getVersionSuffix() );
        return result.toString();
    }

    /**
     * Sets a new logger. Use this method to change the logging behavior of Report Engine.
     * 
     * @param logger the new logger
     */
    public static void setLogger( StaticStreamLogger logger )
    {
        if( logger == null )
        {
            throw new IllegalArgumentException( "logger may not be null" );
        }
        BaseUtils.logger = logger;
    }

    /**
     * Gets the used logger. See {@link StaticStreamLogger} for details.
     * 
     * @return the used logger.
     */
    public static StaticStreamLogger getLogger()
    {
        return logger;
    }

    /**
     * Returns if the logging is in mode "paranoid" ( log level >= 4 ).
     * 
     * @return true if logging is in mode "paranoid"
     */
    public static boolean isParanoid()
    {
        return getLogLevel() >= 4;
    }

    /**
     * Returns if the {@link StaticStreamLogger} is in debug mode. Additional information is recorded during processing,
     * which can help to detect errors.
     * 
     * @return true if debug
     */
    public static boolean isDebug()
    {
        return getLogLevel() >= 4;
    }

    /**
     * Returns if the {@link StaticStreamLogger} is in info mode or higher. Additional information is recorded
     * during processing.
     * 
     * @return true if info or higher log level is set
     */
    public static boolean isInfo()
    {
        return getLogLevel() >= 3;
    }

    /**
     * Returns if the {@link StaticStreamLogger} is in warn mode or higher. The log stores infos that are usually considered
     * irregular but do not cause conflict or functional errors.
     * 
     * @return true if warn or higher log level is set
     */
    public static boolean isWarnEnabled()
    {
        return getLogLevel() >= 2;
    }

    /**
     * Returns if the {@link StaticStreamLogger} is in error mode. The log does only store conflicts and errors.
     * 
     * @return true if error or higher log level is set
     */
    public static boolean isError()
    {
        return getLogLevel() >= 1;
    }

    /**
     * Does a logging of an fatal error.
     * 
     * @param o the log message
     */
    public static void fatal( String o )
    {
        if( logger == null )
        {
            return;
        }
        logger.fatal( o );

    }

    /**
     * Does a logging of an error. See {@link StaticStreamLogger#error(Object)} for details.
     * 
     * @param o object to be logged
     * @see StaticStreamLogger#error(Object)
     */
    public static void error( Object o )
    {
        if( logger == null )
        {
            return;
        }
        logger.error( o );
    }

    /**
     * Does a logging of an warning. See {@link StaticStreamLogger#warn(Object)} for details.
     * 
     * @param o object to be logged
     * @see StaticStreamLogger#warn(Object)
     */
    public static void warning( Object o )
    {
        if( logger == null )
        {
            return;
        }
        logger.warn( o );
    }

    /**
     * Does a logging of an info. See {@link StaticStreamLogger#info(Object)} for details.
     * 
     * @param o object to be logged
     * @see StaticStreamLogger#info(Object)
     */
    public static void info( Object o )
    {
        if( logger == null )
        {
            return;
        }
        logger.info( o );
    }

    /**
     * Does a logging of an debugging message. See {@link StaticStreamLogger#debug(Object)} for details.
     * 
     * @param o object to be logged
     * @see StaticStreamLogger#debug(Object)
     */
    public static void debug( Object o )
    {
        if( logger == null )
        {
            return;
        }
        logger.debug( o );
    }

    /**
     * Does a logging of an paranoid debugging message.<br>
     * <b>Note:</b> <code>paranoid()</code> and <code>debug()</code> does now the same.
     * 
     * @param o object to be logged
     */
    public static void paranoid( Object o )
    {
        debug( o );
    }

    public static boolean isLoggerEnabled()
    {
        if( logger == null )
        {
            return false;
        }
        else
        {
            return logger.isEnabled();
        }
    }

    public static void status( Object o )
    {
        if( logger == null )
        {
            return;
        }
        logger.status( o );
    }


    public static void printStackTrace( Throwable t )
    {
        if( logger == null )
        {
            return;
        }
        logger.printStackTrace( t );
    }

    public static void setLogLevel( int logLevel )
    {
        if( logger == null )
        {
            return;
        }
        logger.setLogLevel( logLevel );
    }

    public static void closeLogStream()
    {
        if( logger == null )
        {
            return;
        }
        logger.closeLogStream();
    }

    public static PrintStream getLogStream()
    {
        if( logger == null )
        {
            return null;
        }
        return logger.getLogStream();
    }

    public static int getLogLevel()
    {
        if( logger == null )
        {
            return 0;
        }
        return logger.getLogLevel();
    }

    /**
     * Sets the Log destination for the logger and the viewer.
     * <p>
     * Possible values are:
     * <UL>
     * <LI>System.err for error logging only
     * <LI>System.out for output
     * <LI>A stream you obtain by new PrintStream (new FileOutputStream("LogFile"))
     * </UL>
     * 
     * @param out the output stream
     */
    public static void setLogStream( PrintStream out )
    {
        if( logger != null )
        {
            logger.setLogStream( out );
        }
        try
        {
            // set log stream in viewer too
            ViewerUtils.setLogStream( out );
        }
        catch( NoClassDefFoundError e )
        {
            warning( ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.MissingViewer ) );
        }
    }

    /**
     * Return the bytes of the given String.
     * 
     * @param encrypedString the String
     * @return the bytes
     */
    public static byte[] getBytes( String encrypedString )
    {
        byte[] data = new byte[encrypedString.length()];
        for( int i = 0; i < encrypedString.length(); i++ )
        {
            data[i] = (byte)encrypedString.charAt( i );
        }
        return data;

    }

    /**
     * Return the UTF-8 bytes of the given String.
     * 
     * @param encrypedString the String
     * @return the bytes
     */
    public static byte[] getBytesUTF8( String encrypedString )
    {
        return SwingViewerUtils.getBytesUTF8( encrypedString );
    }

    /**
     * Helper method to decode bytes into a Java String instance. Always uses the UTF-8 caracter set.
     * 
     * @param bytes the bytes
     * @return the String or null if the <code>bytes</code> array is null
     */
    public static String getStringUTF8( byte[] bytes )
    {
        if( bytes == null )
        {
            return null;
        }
        return new String( bytes, utf8Charset );
    }

    /**
     * Helper method to decode bytes into a Java String instance. Always uses the UTF-8 caracter set.
     * UTF-8 is decoded.
     * 
     * @param bytes the byte array
     * @param off offset
     * @param len length
     * @return the string
     */
    public static String decodeUtf8( byte[] bytes, int off, int len )
    {
        return new String( bytes, off, len, utf8Charset );
    }

    /**
     * Encrypts (Obfuscates) a string.
     * 
     * @param str the string
     * @return the encrypted String
     */
    public static String encrypt( String str )
    {
        return SwingViewerUtils.encrypt( str );
    }

    private static byte[] unhex( String s )
    {
        byte[] buf = new byte[s.length() / 2];
        for( int i = 0; i < buf.length; i++ )
        {
            buf[i] = (byte)Integer.parseInt( s.substring( 2 * i, 2 * i + 2 ), 16 );
        }
        return buf;
    }

    /**
     * Decrypts a string. See {@link #encrypt(String)} for details.
     * 
     * @param data the encrypted String
     * @return the decrypted String
     */
    public static String decrypt( String data )
    {
        if( data == null )
        {
            return ""; //$NON-NLS-1$
        }
        if( data.startsWith( "00" ) ) //$NON-NLS-1$
        {
            byte[] key = unhex( data.substring( "00".length(), "00".length() + 16 * 2 ) ); //$NON-NLS-1$ //$NON-NLS-2$
            byte[] cryptText = unhex( data.substring( "00".length() + 16 * 2 ) ); //$NON-NLS-1$
            byte crypted = 0;
            for( int i = 0; i < cryptText.length; i++ )
            {
                crypted = (byte)(cryptText[i] ^ crypted ^ key[i % 15]);
                cryptText[i] = crypted;
            }
            int len = (cryptText[0] & 0xFF) + ((cryptText[1] & 0xFF) << 8);

            try
            {
                return new String( cryptText, 2, len, "UTF8" ); //$NON-NLS-1$
            }
            catch( UnsupportedEncodingException e )
            {
                return new String( cryptText, 2, len );
            }
        }
        return data;
    }

    /**
     * Helper to indent a text document. Cached for speed.
     * 
     * @param ind level of indenting
     * @return the ind amount of spaces
     */
    public static String indent( int ind )
    {
        if( ind < 0 || ind >= indentCache.length )
        {
            return createSpaces( ind );
        }
        return indentCache[ind];
    }

    private static String createSpaces( int ind )
    {
        char[] c = new char[Math.max( 0, ind ) * 2];
        Arrays.fill( c, ' ' );
        return new String( c );
    }

    /**
     * Returns the updateable classloader.
     * 
     * @return the ClassLoader instance
     */
    public static ClassLoader getUpdateableClassLoader()
    {
        return updateableClassLoader;
    }

    private static void reloadClassLoader()
    {
        ClassLoader oldLoader = updateableClassLoader;
        if( oldLoader instanceof UpdateableClassLoader )
        {
            ((UpdateableClassLoader)oldLoader).removeClassLoaderListener( classLoaderListener );
        }
        updateableClassLoader = baseUtilsClass.getClassLoader();
        try
        {
            if( updateableClassLoader instanceof BaseUpdateableClassLoader )
            {
                if( isDebug() )
                {
                    debug( "Use parent classloader as updatable: " + updateableClassLoader.getClass().getName() ); //$NON-NLS-1$
                }
                updateableClassLoader = new GroupNode( (BaseUpdateableClassLoader)updateableClassLoader );
            }
            else
            {
                if( isDebug() )
                {
                    debug( "Use URLUpdateableClassLoader." ); //$NON-NLS-1$
                }
                updateableClassLoader = new GroupNode( new UrlUpdateableClassLoader( updateableClassLoader ) );
            }
            if( oldLoader instanceof UpdateableClassLoader )
            {
                ((UpdateableClassLoader)oldLoader).close();
            }
        }
        catch( SecurityException se )
        {
            if( isWarnEnabled() )
            {
                warning( "[UpdateableClassLoader] no UpdateableClassLoader available" ); //$NON-NLS-1$
                warning( se );
            }
        }
        if( updateableClassLoader instanceof UpdateableClassLoader )
        {
            ((UpdateableClassLoader)updateableClassLoader).addClassLoaderListener( classLoaderListener );
        }
    }

    private static Class loadClass( String className, ClassLoader classloader ) throws ClassNotFoundException
    {
        try
        {
            return Class.forName( className.trim(), true, classloader );
        }
        catch( ClassNotFoundException e )
        {
            // fix for dot net
            if( !DotNetUtils.isDotNet() )
            {
                throw e;
            }
            try
            {
                return Class.forName( "cli." + className.trim(), true, classloader ); //$NON-NLS-1$
            }
            catch( ClassNotFoundException ee )
            {
                // still not found, rethrow the original exception
                throw e;
            }
        }
    }

    /**
     * Get the class for the given className name.
     * 
     * @param className the class name
     * @return the class
     * @throws ClassNotFoundException if the class could not be found by the updateable or the context classloader
     */
    public static Class classForName( String className ) throws ClassNotFoundException
    {
        try
        {
            return loadClass( className.trim(), updateableClassLoader );
        }
        catch( ClassNotFoundException e )
        {
            // fall back to the classloader of the current thread
            return loadClass( className.trim(), Thread.currentThread().getContextClassLoader() );
        }
    }

    /**
     * Load and create instances of classes.
     * 
     * @param cNames comma separated class names
     * @param filterClass class must be instance of this class
     * @return the instance list
     */
    public static <T> List<T> loadInstances( String cNames, Class<T> filterClass )
    {
        ArrayList<T> list = new ArrayList<T>();
        if( cNames == null )
        {
            return list;
        }
        String[] classNames = cNames.split( ",|;" ); //$NON-NLS-1$
        for( String name : classNames )
        {
            name = name.trim();
            if( !name.isEmpty() )
            {
                try
                {
                    Class clazz = BaseUtils.classForName( name );
                    if( filterClass.isAssignableFrom( clazz ) )
                    {
                        list.add( (T)clazz.newInstance() );
                    }
                    else
                    {
                        warning( "Loading of Class \"" + name + "\" failed. Reason: Not an instance of : " + filterClass.getName() ); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                catch( Throwable th )
                {
                    warning( "Loading of Class \"" + name + "\" failed. Reason: " + th ); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
        return list;
    }


    /**
     * split a parameter String to the given list.
     * 
     * @param parameters parameter containing string
     * @param split regexp by which the parameters are split
     * @return the params
     */
    public static List<Object> getParams( String parameters, String split )
    {
        List<Object> result = new ArrayList<Object>();
        if( parameters == null )
        {
            return result;
        }
        ArrayList<String> lst = new ArrayList<String>();
        String[] parts = parameters.split( "\"", -1 ); //$NON-NLS-1$
        for( int i = 0; i < parts.length; i++ )
        {

            String string = parts[i];
            if( i % 2 == 0 )
            {
                // trim
                int begin = 0;
                int end = string.length();
                char[] chars = string.toCharArray();
                while( begin < end && chars[begin] <= ',' )
                {
                    begin++;
                }
                while( begin < end && chars[end - 1] <= ',' )
                {
                    end--;
                }
                if( begin > 0 || end < string.length() )
                {
                    string = string.substring( begin, end );
                }

                // now split
                if( !string.isEmpty() )
                {
                    lst.addAll( Arrays.asList( string.split( split ) ) );
                }
            }
            else
            {
                lst.add( string );
            }
        }

        for( String arg : lst )
        {
            arg = arg.trim();
            try
            {
                result.add( Integer.parseInt( arg ) );
            }
            catch( NumberFormatException e )
            {
                try
                {
                    result.add( Double.parseDouble( arg ) );
                }
                catch( NumberFormatException nex )
                {
                    if( arg.equalsIgnoreCase( "true" ) ) //$NON-NLS-1$
                    {
                        result.add( Boolean.TRUE );
                    }
                    else if( arg.equalsIgnoreCase( "false" ) ) //$NON-NLS-1$
                    {
                        result.add( Boolean.FALSE );
                    }
                    else if( arg.startsWith( "\"" ) && arg.endsWith( "\"" ) && arg.length() > 1 ) //$NON-NLS-1$ //$NON-NLS-2$
                    {
                        result.add( arg.substring( 1, arg.length() - 1 ) );
                    }
                    else
                    {
                        try
                        {
                            SimpleDateFormat formater = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss z" ); //$NON-NLS-1$
                            formater.setLenient( false );
                            Date date = formater.parse( arg );
                            if( date != null )
                            {
                                result.add( date );
                            }
                            else
                            {
                                result.add( arg );
                            }

                        }
                        catch( Exception ee )
                        {
                            // not a date, use the plain string
                            result.add( arg );
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * validate a KeyStore object
     * 
     * @param type keystore type
     * @param path path to keystore
     * @param password keystore password
     * @param alias key alias
     * @param keyPassword key password
     * @return null if data are correct or error message
     */
    public static String validateKeyStore( String type, String path, String password, String alias, String keyPassword )
    {
        String error = null;
        KeyStore ks = null;
        if( type == null || type.trim().length() == 0 )
        {
            error = "key store type not defined";
        }
        else if( path == null || path.trim().length() == 0 )
        {
            error = "key store path not defined";
        }
        else if( password == null || password.trim().length() == 0 )
        {
            error = "key store password not defined";
        }
        else
        {
            char[] cpassword = password.toCharArray();
            try
            {
                ks = KeyStore.getInstance( type );
            }
            catch( KeyStoreException e )
            {
                error = e.getMessage();
            }
            if( ks != null )
            {
                try
                {
                    ks.load( new FileInputStream( path ), cpassword );
                }
                catch( FileNotFoundException fnfe )
                {
                    error = "file " + path + " not found";
                }
                catch( IOException ioe )
                {
                    //exclude only "incorrect password" exceptions
                    String message = ioe.getMessage();
                    if( message.indexOf( "password" ) == -1 )
                    {
                        String ktype = detectKeyStoreType( path );
                        if( ktype != null )
                        {
                            if( !ktype.equalsIgnoreCase( type ) )
                            {
                                error = "Incorrect keystore format. Please try to take " + ktype + " format";
                            }
                            else
                            {
                                if( type.equalsIgnoreCase( "PKCS12" ) )
                                {
                                    int index = message.indexOf( ':' );
                                    if( index != -1 && index < message.length() - 1 )
                                    {
                                        message = message.substring( 0, index );
                                    }
                                    message = "Keystore was tampered with, or password was incorrect" + ": " + message;
                                }
                                error = message;
                            }
                        }
                        else
                        {
                            error = "Unknown format of key store";
                        }
                    }
                    else
                    {
                        error = message;
                    }
                }
                catch( NoSuchAlgorithmException e )
                {
                    error = e.getMessage();
                }
                catch( CertificateException e )
                {
                    error = e.getMessage();
                }
            }
        }
        if( ks != null && error == null )
        {
            try
            {
                loadKeyEntry( ks, password, alias, keyPassword, path, type, true );
            }
            catch( RuntimeException e )
            {
                error = e.getMessage();
            }
            catch( Throwable e )
            {
                String message = e.getLocalizedMessage();
                if( type.equalsIgnoreCase( "PKCS12" ) )
                {
                    int index = message.indexOf( ':' );
                    if( index != -1 && index < message.length() - 1 )
                    {
                        message = message.substring( 0, index );
                    }
                }
                error = "incorrect key password: " + message;
            }
        }
        return error;
    }

    /**
     * load certificate and key chain for given certificate alias from keystore
     * 
     * @param ks KeyStore object
     * @param password KeyStore object password
     * @param alias key alias (if this value is empty certificate from first alias is taken)
     * @param keyPassword alias key password
     * @param path path to keystore (use in error message)
     * @param type type to keystore (use in error message)
     * @param enforce if true the short message is used for the thrown exception, else the detailed message with cause
     * @return SignatureKeyPair object
     * @throws RuntimeException if an error occurs
     */
    @Nonnull
    public static SignatureKeyPair loadKeyEntry( @Nonnull KeyStore ks, @Nonnull String password, @Nullable String alias, @Nullable String keyPassword, @Nonnull String path, @Nonnull String type, boolean enforce )
                    throws RuntimeException
    {
        PrivateKey key = null;
        Certificate cert = null;
        Certificate[] chain = null;
        String al = alias;
        String kp = keyPassword;
        if( kp == null || kp.length() == 0 )
        {
            kp = password;
        }
        try
        {
            char[] ckeypassword = kp.toCharArray();
            if( al == null || al.length() == 0 )
            {
                Enumeration<String> als = ks.aliases();
                while( key == null && als.hasMoreElements() )
                {
                    al = als.nextElement();
                    key = (PrivateKey)ks.getKey( al, ckeypassword );
                }
            }
            else
            {
                key = (PrivateKey)ks.getKey( al, ckeypassword );
            }
        }
        catch( UnrecoverableKeyException e )
        {
            if( keyPassword != null && keyPassword.length() != 0 )
            {
                throwKeyError( "Key error: key password may be wrong", e, "Key password may be wrong", enforce );
            }
            throwKeyError( "Read key from " + path + " failed:" + e.getMessage(), e, "Read key failed: " + e.getMessage(), enforce );
        }
        catch( NoSuchAlgorithmException e )
        {
            throwKeyError( "Getting private key from " + path + " failed because the algorithm for this key is not available: " + e.getMessage(), e, "Algorithm is not available: " + e.getMessage(), enforce );
        }
        catch( KeyStoreException e )
        {
            throwKeyError( "Cannot access keys in " + path + ": " + e.getMessage(), e, "Cannot access key " + e.getMessage(), enforce );
        }
        catch( Throwable e )
        {
            String message = e.getLocalizedMessage();
            if( type.equalsIgnoreCase( "PKCS12" ) )
            {
                int index = message.indexOf( ':' );
                if( index != -1 && index < message.length() - 1 )
                {
                    message = message.substring( 0, index );
                }
            }
            throw new RuntimeException( "Loading key error: " + message, e );
        }
        if( key == null )
        {
            if( alias != null && alias.length() != 0 )
            {
                throwKeyError( "Key error: key name may be wrong", null, "Key name may be wrong", enforce );
            }
            else
            {
                throwKeyError( "Key error: No key has been found in key store", null, "No key has been found", enforce );
            }
        }
        try
        {
            cert = ks.getCertificate( al );
            chain = ks.getCertificateChain( al );
        }
        catch( KeyStoreException e1 )
        {
            throwKeyError( "Reading of certificate from " + path + " failed: " + e1.getMessage(), e1, "Reading of certificate failed: " + e1.getMessage(), enforce );
        }
        if( cert == null )
        {
            throwKeyError( "Certificate from " + path + " is null", null, "certificate is not defined", enforce );
        }
        if( chain == null && isDebug() )
        {
            debug( "Certificate chain not found" );
        }
        return new SignatureKeyPair( key, cert, chain );
    }

    private static String detectKeyStoreType( String filepath )
    {
        String type = null;
        try
        {
            FileInputStream in = new FileInputStream( filepath );
            byte[] data = new byte[4];
            in.read( data );
            if( data[0] == 0x30 && data[1] == (byte)0x82 )
            {
                type = "PKCS12";
            }
            else if( data[0] == (byte)0xFE && data[1] == (byte)0xED && data[2] == (byte)0xFE && data[3] == (byte)0xED )
            {
                type = "JKS";
            }
            else if( data[0] == (byte)0xCE && data[1] == (byte)0xCE && data[2] == (byte)0xCE && data[3] == (byte)0xCE )
            {
                type = "JCEKS";
            }
        }
        catch( Throwable ex )
        {
            // ignore all
        }
        return type;
    }

    /**
     * Get an URL Object
     * 
     * @param path a URL or a file path
     * @return the URL
     */
    public static URL getURL( String path )
    {
        URL url = null;
        try
        {
            url = new URL( path );
        }
        catch( MalformedURLException mue )
        {
            // ok
        }
        if( url == null )
        {
            try
            {
                url = new File( path ).toURI().toURL();
            }
            catch( MalformedURLException mue )
            {
                // ok
            }
        }
        return url;
    }

    /**
     * Adds the passed libraries to the java classpath. The passed libraries can be directories which will be scanned or an file that will be added
     * directly to the classpath. Only {@link File}s and {@link URL}s are allowed for now.
     * 
     * @param libs the libraries separated by comma
     */
    public static void addLibraries( String libs )
    {
        if( !(updateableClassLoader instanceof UpdateableClassLoader) )
        {
            return;
        }

        List<URL> urls = BaseUtils.toUrlList( libs );
        if( hasNewUrls( urls ) )
        {
            // the current class loader has urls that are not in the new list, create a fresh one
            reloadClassLoader();
        }
        for( URL w : urls )
        {
            if( updateableClassLoader instanceof UpdateableClassLoader )
            {
                ((UpdateableClassLoader)updateableClassLoader).addUrl( w );
            }
            else
            {
                if( isDebug() )
                {
                    BaseUtils.debug( "[UpdateableClassLoader] NO UpdateableClassLoader available: can not add " + w.toString() + " to the classpath" ); //$NON-NLS-1$ //$NON-NLS-2$
                }

            }
        }
        if( updateableClassLoader instanceof UpdateableClassLoader )
        {
            ((UpdateableClassLoader)updateableClassLoader).fireLibrariesLoadedEvent();
        }
    }

    /**
     * Compares the urls of the UpdateableClassLoader with the given urls.
     * 
     * @param urls the new urls
     * @return true if the class loader has an url that is not in the given list
     */
    private static boolean hasNewUrls( List<URL> urls )
    {
        Set<URL> urlSet = new HashSet<URL>();
        urlSet.addAll( urls );
        URL[] existingUrls = ((UpdateableClassLoader)updateableClassLoader).getUrls();
        for( URL url : existingUrls )
        {
            if( !urlSet.contains( url ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Convert a comma Seperated String of library names into a List of URL objects. Will scan scan for directories and file matching *.zip, *.jar,
     * *.dll, *.exe and puts them into the URL list.
     * 
     * @param libs a comma seperated string of library file names
     * @return the List of URL objects
     */
    public static List<URL> toUrlList( String libs )
    {
        if( libs == null )
        {
            libs = ""; //$NON-NLS-1$
        }
        Set<String> libsList = new HashSet<String>();
        String[] libParts = libs.split( "," ); //$NON-NLS-1$
        for( String string : libParts )
        {
            string = string.trim();
            if( string.length() > 1 )
            {
                libsList.add( string );
            }
        }
        List<URL> urls = new ArrayList<URL>();
        for( String lib : libsList )
        {
            if( lib.endsWith( ".jar" ) || lib.endsWith( ".zip" ) || lib.endsWith( ".dll" ) || lib.endsWith( ".exe" ) ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            {
                try
                {
                    urls.add( new URL( lib ) );
                    continue;
                }
                catch( MalformedURLException e )
                {
                    // not a URL, check for a directory
                }
            }
            // scan a directory
            File file = new File( lib );
            if( !(file.exists() && file.isDirectory()) )
            {
                if( isDebug() )
                {
                    BaseUtils.debug( "file or directory at location " + lib + " not found." ); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            else
            {
                scanDirectory( urls, file );
            }
        }
        return urls;
    }

    /**
     * Scan the given directory for libraries and puts them into the given URL list.
     * 
     * @param urls the URL list
     * @param file the directory to scan
     */
    private static void scanDirectory( List<URL> urls, File file )
    {
        File[] files = file.listFiles();
        if( files == null )
        {
            return;
        }
        if( isDebug() )
        {
            BaseUtils.debug( "scan: " + file ); //$NON-NLS-1$
        }
        for( int i = 0; i < files.length; i++ )
        {
            file = files[i];
            if( file.isFile() )
            {
                String lowerCase = file.getName().toLowerCase();
                if( lowerCase.endsWith( ".jar" ) || lowerCase.endsWith( ".zip" ) || lowerCase.endsWith( ".dll" ) || lowerCase.endsWith( ".exe" ) ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                {
                    try
                    {
                        urls.add( file.toURI().toURL() );
                    }
                    catch( MalformedURLException e )
                    {
                    }
                }
            }
            else
            {
                scanDirectory( urls, file );
            }
        }
    }

    public static final Class baseUtilsClass = BaseUtils.class;

    public static UpdateableClassLoader.ClassLoaderListener classLoaderListener = new UpdateableClassLoader.ClassLoaderListener()
    {
        @Override
        public void addedUrl( URL url )
        {
            addedUrls.add( url );
        }

        @Override
        public void librariesLoaded( UpdateableClassLoader updateableClassLoader )
        {

        }

        @Override
        public void destroy( UpdateableClassLoader updateableClassLoader )
        {

        }
    };

    public static ArrayList addedUrls = new ArrayList();
    static
    {
        reloadClassLoader();
    }

    /**
     * Creates a new SAXParserFactory.
     * 
     * @return a {@link SAXParserFactory} with correct class loader
     */
    public static SAXParserFactory newSaxParserFactory()
    {
        if( saxParserFactory != null )
        {
            return saxParserFactory;
        }
        try
        {
            return (SAXParserFactory)classForName( "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl" ).newInstance(); //$NON-NLS-1$
        }
        catch( Exception e )
        {
            BaseUtils.info( "SAXParserFactory: " + e.getMessage() );
            return SAXParserFactory.newInstance();
        }
    }

    /**
     * Creates a new DocumentBuilderFactory.
     * 
     * @return a {@link DocumentBuilderFactory} with correct class loader
     */
    public static DocumentBuilderFactory newDocumentBuilderFactory()
    {
        try
        {
            return (DocumentBuilderFactory)classForName( "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl" )
                                                                                                                               .newInstance();
        }
        catch( Exception e )
        {
            BaseUtils.info( "DocumentBuilderFactory: " + e.getMessage() );
            return DocumentBuilderFactory.newInstance();
        }
    }

    /**
     * Check if the for the current System {@link DocumentBuilderFactory} instance used the build in implementation<br>
     * check {@code newDocumentBuilderFactory} if you change this.
     */
    public static void checkForBuildInDocumentBuilderFactory( String parserContext )
    {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        String clazzName = documentBuilderFactory.getClass().getName();
        if( !clazzName.startsWith( "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactory" ) )
        {
            warning( "You are using the DocumentBuilderFactory '" + clazzName + "' which is not the default factory. This may cause problem using the " + parserContext + "." );
        }
    }

    /**
     * detect document format
     * 
     * @param data document first lines
     * @return the detected format, 0 if unknown
     */
    public static int detectFormat( byte[] data )
    {
        if( data == null || data.length == 0 )
        {
            return 0;
        }
        if( data.length >= 512 && data[0] == (byte)'\320' && data[1] == (byte)'\317' && data[2] == (byte)'\021' && data[3] == (byte)'\340' && data[4] == (byte)'\241' && data[5] == (byte)'\261' && data[6] == (byte)'\032' && data[7] == (byte)'\341' ) // OLE compound document
        {
            return 1;
        }
        if( data.length > 2 && data[0] == (byte)'P' && data[1] == (byte)'K' ) // zip archive
        {
            return 4;
        }
        int start = 0;
        while( (data[start] & 0xFF) != '<' )
        {
            start++;
            if( start >= data.length )
            {
                return 0;
            }
        }
        if( data.length <= start + 60 || data[start] != '<' || data[start + 1] != '?' || (data[start + 2] | 32) != 'x' || (data[start + 3] | 32) != 'm' || (data[start + 4] | 32) != 'l' )
        {
            return 0;
        }
        start += 4;
        do
        {
            start++;
            if( start + 1 >= data.length )
            {
                return 0;
            }
        }
        while( data[start] != '<' || data[start + 1] == '&' || data[start + 1] == '?' || data[start + 1] == '%' || data[start + 1] == '!' ); // this simply jumps over comments
        if( start + 6 >= data.length )
        {
            return 0;
        }
        if( data[start + 1] == 'i' && data[start + 2] == 'n' && data[start + 3] == 'e' && data[start + 4] == 't' )
        {
            return 2;
        }
        if( data[start + 1] == 'R' && data[start + 2] == 'e' && data[start + 3] == 'p' && data[start + 4] == 'o' && data[start + 5] == 'r'
            && data[start + 6] == 't' )
        {
            return 3;
        }

        return 0;
    }

    /**
     * Detect document format
     * 
     * @param in the stream
     * @return the detected format, 0 if unknown
     * @throws IOException if reading fails
     */
    public static int detectStreamFormat( InputStream in ) throws IOException
    {
        int length = 512;
        byte[] data = new byte[length];
        int pos = 0;
        while( pos < length )
        {
            int amount = in.read( data, pos, length - pos );
            if( amount < 0 )
            {
                break;
            }
            pos += amount;
        }
        return detectFormat( data );
    }

    /**
     * Utility to log the current memory usage of the JVM. It is logged under the debug or verobse log.
     * 
     * @param msg optional message to print before the log message
     */
    public static void logMemory( String msg )
    {
        if( !isParanoid() )
        {
            return;
        }

        Runtime runtime = Runtime.getRuntime();
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();
        long max = runtime.maxMemory();

        long totalMBytes = total / 1024 / 1024;
        long freeMBytes = free / 1024 / 1024;
        long maxMBytes = max / 1024 / 1024;

        StringBuilder istr = new StringBuilder();
        istr.append( "Memory at \"" ) //$NON-NLS-1$
            .append( msg )
            .append( "\": " ) //$NON-NLS-1$
            .append( "max=" ) //$NON-NLS-1$
            .append( maxMBytes )
            .append( " MB\t" ) //$NON-NLS-1$
            .append( "total=" ) //$NON-NLS-1$
            .append( totalMBytes )
            .append( " MB\t" ) //$NON-NLS-1$
            .append( "free=" ) //$NON-NLS-1$
            .append( freeMBytes )
            .append( " MB\t" ) //$NON-NLS-1$
            .append( "used=" ) //$NON-NLS-1$
            .append( totalMBytes - freeMBytes )
            .append( " MB" ); //$NON-NLS-1$
        BaseUtils.paranoid( istr.toString() );
    }

    /**
     * register special protocol handlers
     * * register the "repo://..." handler
     * <p>
     * this method must be invoked for use of all internally reporting protocols
     * </p>
     */
    @SuppressWarnings("unchecked")
    public static void registerRepositoryProtocol()
    {
        try
        {
            String key = "java.protocol.handler.pkgs"; //$NON-NLS-1$
            String val = System.getProperty( key, "" ); //$NON-NLS-1$
            if( val.indexOf( "com.inet.protocol" ) < 0 ) //$NON-NLS-1$
            {
                // add our protocol seeker; 
                if( val.length() > 0 )
                {
                    val += '|';
                }
                val += "com.inet.protocol"; //$NON-NLS-1$
                System.getProperties().put( key, val );
            }

            // make sure it exists
            try
            {
                Class clazz = Class.forName( "com.inet.protocol.repo" + ".Handler" ); //$NON-NLS-1$
                try
                {
                    new URL( "repo:x.rpt" ); // could have been registred already; if not, register the handler directly //$NON-NLS-1$
                }
                catch( MalformedURLException e )
                {
                    Field urlHandlers = URL.class.getDeclaredField( "handlers" ); //$NON-NLS-1$
                    urlHandlers.setAccessible( true );
                    ((Hashtable)urlHandlers.get( null )).put( "repo", clazz.newInstance() ); //$NON-NLS-1$
                }
            }
            catch( Throwable th )
            {
                if( isWarnEnabled() )
                {
                    warning( "Repository protocol handler unreachable, the protocol may be out of service." ); //$NON-NLS-1$
                    if( isDebug() )
                    {
                        debug( th );
                    }
                }
            }

            new URL( "repo:x.rpt" ); //$NON-NLS-1$ // now, it still shall work
            if( isDebug() )
            {
                debug( "Repository protocol registered" ); //$NON-NLS-1$
            }
        }
        catch( Throwable th )
        {
            if( isError() )
            {
                error( "Could not register the repository protocol." ); //$NON-NLS-1$
                error( th );
            }
        }
    }

    /**
     * Wait for thread end
     * 
     * @param thread Thread to wait for
     */
    public static void waitForThreadEnd( Thread thread )
    {
        if( thread != null )
        {
            if( isDebug() )
            {
                debug( "wait until '" + thread.getName() + "' thread dies" );
            }
            for( int i = 0; i < 1000; i++ )
            {
                thread.interrupt();
                try
                {
                    thread.join( 10 );
                    if( thread.isAlive() )
                    {
                        continue;
                    }
                    if( isDebug() )
                    {
                        debug( "'" + thread.getName() + "' thread ended" );
                    }
                    return;
                }
                catch( InterruptedException e )
                {
                    printStackTrace( e );
                }
            }
            if( thread.isAlive() )
            {
                error( "thread '" + thread.getName() + "' is alive" );
                try
                {
                    error( ManagementFactory.getThreadMXBean().getThreadInfo( thread.getId(), Integer.MAX_VALUE ).toString() );
                }
                catch( Throwable t )
                {
                    error( t );
                }
            }
        }
    }

    /**
     * Throws key error.
     * 
     * @param errorMessage error message.
     * @param exception an exception
     * @param exceptionMessage message of the exception
     * @param enforceException {@code true} if the short message should be used without cause
     */
    private static void throwKeyError( String errorMessage, @Nullable Exception exception, String exceptionMessage, boolean enforceException )
    {
        if( enforceException )
        {
            throw new RuntimeException( exceptionMessage );
        }
        else
        {
            throw new RuntimeException( errorMessage, exception );
        }
    }
}
