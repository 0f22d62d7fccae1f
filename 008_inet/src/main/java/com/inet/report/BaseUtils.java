package com.inet.report;

import com.inet.report.util.UpdateableClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

public class BaseUtils {
  private static StaticStreamLogger logger = StaticStreamLogger.getInstance( "Config" );

  // String representation of the hexa number digits
  private static final String[] hexDigits = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D",
      "E", "F" };
  private static final String[] spaces;

  public static ClassLoader classLoader;

  public static final Class ownClass;

  public static UpdateableClassLoader.ClassLoaderListener classLoaderListener;

  public static ArrayList urls;

  static {
    logger.setLogStream( System.out );
    logger.setLogLevel( 3 );

    // cache the most typical number of spaces
    spaces = new String[] { createSpaces( 0 ), createSpaces( 1 ), createSpaces( 2 ), createSpaces( 3 ),
        createSpaces( 4 ), createSpaces( 5 ), createSpaces( 6 ), createSpaces( 7 ), createSpaces( 8 ),
        createSpaces( 9 ), createSpaces( 10 ) };
    ownClass = new BaseUtils().getClass();

    classLoaderListener = new UpdateableClassLoader.ClassLoaderListener() {

      public void onUrlAdded( final URL url ) {
        urls.add( url );
      }
    };
    urls = new ArrayList();
    BaseUtils.resetClassLoader();
  }

    /**
     * Returns the version of the report engine as {@link String}.
     *
     * @return the version of the report engine
     */
    public static String getVersion() {
        final StringBuffer output = new StringBuffer();
        String suffix = "";

        try {
            String overrideVersion = System.getProperty("test.versionOverride");
            if (overrideVersion != null) {
                return overrideVersion;
            }
        } catch (Throwable t) { /* ignore */ }
        output.append( 9 );

        output.append( "." );
        output.append( 1 );

        output.append( "." );
        output.append( "59" );

        output.append( suffix );
        return output.toString();
    }
  /**
   * Sets the logger.
   *
   * @param logger the logger
   */
  public static void setLogger( StaticStreamLogger logger ) {
    if( logger == null ) {
      throw new IllegalArgumentException( "logger may not be null" );
    }
    BaseUtils.logger = logger;
  }

  /**
   * Returns true if logging at paranoid level is enabled.
   *
   * @return true if logging at paranoid level is enabled
   */
  public static boolean isParanoidEnabled() {
    return BaseUtils.getLogLevel() >= 5;
  }

  /**
   * Returns true if logging at debug level is enabled.
   *
   * @return true if logging at debug level is enabled
   */
  public static boolean isDebugEnabled() {
    return BaseUtils.getLogLevel() >= 4;
  }

  /**
   * Returns true if logging at info level is enabled.
   *
   * @return true if logging at info level is enabled
   */
  public static boolean isInfoEnabled() {
    return BaseUtils.getLogLevel() >= 3;
  }

  /**
   * Returns true if logging at status level is enabled.
   *
   * @return true if logging at status level is enabled
   */
  public static boolean isStatusEnabled() {
    return BaseUtils.getLogLevel() >= 2;
  }

  /**
   * Returns true if logging at warn level is enabled.
   *
   * @return true if logging at warn level is enabled
   */
  public static boolean isWarnEnabled() {
    return BaseUtils.getLogLevel() >= 1;
  }

  /**
   * Logs a fatal message.
   *
   * @param message the message
   */
  public static void logFatal( String message ) {
    BaseUtils.logger.fatal( message );
  }

  /**
   * Logs an error message.
   *
   * @param message the message
   */
  public static void logError( String message ) {
    BaseUtils.logger.error( message );
  }

  /**
   * Logs an error message.
   *
   * @param message the message
   */
  public static void logError( Throwable message ) {
    BaseUtils.logger.error( message );
  }

  /**
   * Logs a warning message.
   *
   * @param message the message
   */
  public static void logWarn( String message ) {
    BaseUtils.logger.warn( message );
  }

  /**
   * Logs a warning message.
   *
   * @param message the message
   */
  public static void logWarn( Throwable message ) {
    BaseUtils.logger.warn( message );
  }

  /**
   * Logs an info message.
   *
   * @param message the message
   */
  public static void logInfo( Object message ) {
    BaseUtils.logger.info( message );
  }

  /**
   * Logs a debug message.
   *
   * @param message the message
   */
  public static void logDebug( Object message ) {
    BaseUtils.logger.debug( message );
  }

  /**
   * Logs a paranoid message.
   *
   * @param message the message
   */
  public static void logParanoid( Object message ) {
    BaseUtils.logger.paranoid( message );
  }

  /**
   * Returns true if the logger is enabled.
   *
   * @return true true if the logger is enabled
   */
  public static boolean isLoggerEnabled() {
    return BaseUtils.logger.isEnabled();
  }

  /**
   * Logs a status message.
   *
   * @param message the message
   */
  public static void logStatus( Object message ) {
    BaseUtils.logger.status( message );
  }

  /**
   * Prints the stack trace of a given {@link Throwable}.
   *
   * @param t the throwable
   */
  public static void printStackTrace( Throwable t ) {
    BaseUtils.logger.printStackTrace( t );
  }

  /**
   * Sets the level of logging that will be output.
   *
   * @param logLevel the log level
   */
  public static void setLogLevel( int logLevel ) {
    BaseUtils.logger.setLogLevel( logLevel );
  }

  /**
   * Sets the format string for dates used in the log output.
   *
   * @param format the date format
   */
  public static void setDateFormat( String format ) {
    StaticStreamLogger.setDateFormat( new SimpleDateFormat( format ) );
  }

  /**
   * Resets the logger.
   */
  public static void resetLogger() {
    BaseUtils.logger.close();
  }

  /**
   * Returns the {@link PrintStream} that receives the log messages.
   *
   * @return the log stream
   */
  public static PrintStream getLogStream() {
    return BaseUtils.logger.getLogStream();
  }

  /**
   * Returns the level of logging that will be output.
   *
   * @return the log level
   */
  public static int getLogLevel() {
    return BaseUtils.logger.getLogLevel();
  }

  /**
   * Sets the {@link PrintStream} to receive the log messages.
   *
   * @param logStream The {@link PrintStream} to receive all log messages
   */
  public static void setLogStream( PrintStream logStream ) {
    BaseUtils.logger.setLogStream( logStream );
  }

  /**
   * Returns a byte version of the string. If the string is 16-bit the data may be lost or corrupted.
   *
   * @param strData the string
   * @return the bytes
   */
  public static byte[] toBytes( String strData ) {
    byte[] data = new byte[strData.length()];
    for( int i = 0; i < strData.length(); i++ ) {
      data[i] = (byte) strData.charAt( i );
    }
    return data;
  }

  private static String toHex( byte[] data ) {
    final StringBuffer output = new StringBuffer( data.length * 2 );
    int idx;
    for( int i = 0; i < data.length; i++ ) {
      idx = ( data[i] >> 4 ) & 0xf;
      output.append( hexDigits[idx] );
      idx = data[i] & 0xf;
      output.append( hexDigits[idx] );
    }
    return output.toString();
  }

  /**
   * Obfuscates the given string with a random key. The result starts with "00", followed by the hex encoded key and
   * the hex encoded data.
   *
   * @param in the string, may be null
   * @return the obfuscated string or an empty string for null
   */
  public static String encrypt( String in ) {
    if( in == null ) {
      return "";
    }
    byte[] crypt = new byte[16];
    Random r = new Random();
    r.nextBytes( crypt );

    byte[] data = in.getBytes();
    byte[] out = new byte[( data.length + 2 + 15 ) & ( ~15 )]; // round to 16 bytes
    r.nextBytes( out );
    // first store the length
    for( int i = 0; i < 2; i++ ) {
      out[i] = (byte) ( data.length >> ( i * 8 ) );
    }

    System.arraycopy( data, 0, out, 2, data.length );

    // now rotate the crypt
    byte last = 0;

    for( int i = 0; i < out.length; i++ ) {
      byte l = out[i];
      out[i] = (byte) ( out[i] ^ last ^ crypt[i % 15] );
      last = l;
    }

    return "00" + toHex( crypt ) + toHex( out );

  }

  private static byte[] fromHex( String in ) {
    byte[] data = new byte[in.length() / 2];

    for( int i = 0; i < data.length; i++ ) {
      data[i] = (byte) Integer.parseInt( in.substring( i * 2, i * 2 + 2 ), 16 );
    }

    return data;
  }

  /**
   * Reverts {@link #encrypt(String)}. Strings not starting with "00" are returned unchanged.
   *
   * @param in the obfuscated string, may be null
   * @return the plain string or an empty string for null
   */
  public static String decrypt( String in ) {
    if( in == null ) {
      return "";
    }
    if( in.startsWith( "00" ) ) { // encryption used
      int ix = "00".length();

      byte[] crypt = fromHex( in.substring( ix, ix += 32 ) );//16
      byte[] data = fromHex( in.substring( ix ) );

      byte last = 0;
      for( int i = 0; i < data.length; i++ ) {
        last = data[i] = (byte) ( data[i] ^ last ^ crypt[i % 15] );
      }

      int length = ( data[0] & 0xff ) + ( ( data[1] & 0xff ) << 8 );
      return new String( data, 2, length );
    }
    return in;
  }

  public static String getSpaces( int depth ) {
    if( depth >= 0 && depth < spaces.length ) {
      return spaces[depth];
    }
    return createSpaces( depth );
  }

  private static String createSpaces( int depth ) {
    char[] out = new char[Math.max( 0, depth ) * 2];
    Arrays.fill( out, ' ' );
    return new String( out );
  }

  /**
   * Get the current {@link ClassLoader}. To load classes, use {@link #loadClass(String)} !
   *
   * @return the current classloader.
   */
  public static ClassLoader getClassLoader() {
    return classLoader;
  }

  /**
   * Replaces the current classloader with a new {@link UpdateableClassLoader} based on the classloader of this class.
   */
  public static void resetClassLoader() {
    if( classLoader != null && classLoader instanceof UpdateableClassLoader ) {
      ( (UpdateableClassLoader) classLoader ).removeClassLoaderListener( classLoaderListener );
    }
    classLoader = ownClass.getClassLoader();
    try {
      classLoader = new UpdateableClassLoader( classLoader, new URL[0] );
    } catch( SecurityException e ) {
      if( BaseUtils.isStatusEnabled() ) {
        BaseUtils.logWarn( "[UpdateableClassLoader] no UpdateableClassLoader available" );
        BaseUtils.logWarn( e );
      }
    }
    if( classLoader instanceof UpdateableClassLoader ) {
      ( (UpdateableClassLoader) classLoader ).addClassLoaderListener( classLoaderListener );
    }
  }

  /**
   * Loads a class with the current classloader.
   *
   * @param className the name of the class
   * @return the loaded class
   * @throws ClassNotFoundException if the class can not be found
   * @see #getClassLoader()
   * @see #resetClassLoader()
   */
  public static Class loadClass( String className ) throws ClassNotFoundException {
    return Class.forName( className.trim(), true, classLoader );
  }

  /**
   * Checks the validity of the parameter of keystore
   *
   * @param keyStoreType     the type of keystore, e.g. JKS or PKCS12
   * @param keyStorePath     the key store path
   * @param keyStorePassword the key store password
   * @param keyName          may be null, then the first alias is used
   * @param keyPassword      may be null, then the key store password is used
   * @return the error message or null if it is ok
   */
  public static String checkKeyStore( String keyStoreType, String keyStorePath, String keyStorePassword,
                                      String keyName, String keyPassword ) {
    String errorMessage = null;
    KeyStore keyStore = null;
    if( keyStoreType == null || keyStoreType.trim().length() == 0 ) {
      errorMessage = "key store type not defined";
    } else if( keyStorePath == null || keyStorePath.trim().length() == 0 ) {
      errorMessage = "key store path not defined";
    } else if( keyStorePassword == null || keyStorePassword.trim().length() == 0 ) {
      errorMessage = "key store password not defined";
    } else { // try to load
      char[] passChar = keyStorePassword.toCharArray();
      try {
        keyStore = KeyStore.getInstance( keyStoreType );
      } catch( KeyStoreException e ) {
        errorMessage = e.getMessage();
      }
      if( keyStore != null ) {
        try {
          keyStore.load( new FileInputStream( keyStorePath ), passChar );
        } catch( FileNotFoundException e ) {
          errorMessage = "file " + keyStorePath + " not found";
        } catch( IOException e ) {
          String message = e.getMessage();
          if( message.indexOf( "password" ) == -1 ) {
            String detected = detectKeyStoreType( keyStorePath );
            if( detected != null ) {
              if( !detected.equalsIgnoreCase( keyStoreType ) ) {
                errorMessage = "Incorrect keystore format. Please try to take " + detected + " format";
              } else if( keyStoreType.equalsIgnoreCase( "PKCS12" ) ) {
                int i = message.indexOf( ':' );
                if( i != -1 && i < message.length() - 1 ) {
                  message = message.substring( 0, i );
                }
                errorMessage = "Keystore was tampered with, or password was incorrect: " + message;
              } else {
                errorMessage = message;
              }
            } else {
              errorMessage = "Unknown format of key store";
            }
          } else {
            errorMessage = message;
          }
        } catch( NoSuchAlgorithmException e ) {
          errorMessage = e.getMessage();
        } catch( CertificateException e ) {
          errorMessage = e.getMessage();
        }
      }
    }
    if( keyStore != null && errorMessage == null ) { // now check the key
      if( keyPassword == null || keyPassword.length() == 0 ) {
        keyPassword = keyStorePassword;
      }
      if( keyName == null || keyName.length() == 0 ) {
        try {
          String s = (String) keyStore.aliases().nextElement();
          keyName = s;
        } catch( KeyStoreException e ) {
          errorMessage = "no key found: " + e.getMessage();
        }
      }
      char[] passChar = keyPassword.toCharArray();
      try {
        Key key = keyStore.getKey( keyName, passChar );
        if( key == null ) {
          errorMessage = "incorrect key name";
        }
      } catch( NoSuchAlgorithmException e ) {
        errorMessage = "algorithm not supported: " + e.getMessage();
      } catch( Throwable t ) {
        String s = t.getLocalizedMessage();
        if( keyStoreType.equalsIgnoreCase( "PKCS12" ) ) {
          int i = s.indexOf( ':' );
          if( i != -1 && i < s.length() - 1 ) {
            s = s.substring( 0, i );
          }
        }
        errorMessage = "incorrect key password: " + s;
      }
      try {
        if( errorMessage == null ) {
          Certificate certificate = keyStore.getCertificate( keyName );
          if( certificate == null ) {
            errorMessage = "certificate not found";
          }
        }
      } catch( KeyStoreException e ) {
        errorMessage = "reading certificates failed: " + e.getLocalizedMessage();
      }
    }

    return errorMessage;
  }

  private static String detectKeyStoreType( String keyStorePath ) {
    String type = null;
    try {
      FileInputStream in = new FileInputStream( keyStorePath );
      byte[] data = new byte[4];
      in.read( data );
      if( data[0] == 0x30 && data[1] == 0xffffff82 ) {
        type = "PKCS12";
      } else if( data[0] == 0xfffffffe && data[1] == 0xffffffed && data[2] == 0xfffffffe
          && data[3] == 0xffffffed ) {
        type = "JKS";
      } else if( data[0] == 0xffffffce && data[1] == 0xffffffce && data[2] == 0xffffffce
          && data[3] == 0xffffffce ) {
        type = "JCEKS";
      }
    } catch( Throwable t ) {
      type = null;
    }
    return type;
  }

  /**
   * Creates an URL and verifies it. If the URL is not fine, null will be returned.
   *
   * @param path the path to the URL
   * @return the URL or null.
   */
  public static URL toURL2( String path ) {
    URL url = null;
    try {
      url = new URL( path );
    } catch( MalformedURLException e ) {
      // ignore
    }
    if( url == null ) {
      try {
        url = new File( path ).toURI().toURL();
      } catch( MalformedURLException e ) {
        // ignore
      }
    }
    return url;
  }

  // add the URLs in the comma separated URL list to the ClassLoader.
  public static void addClassPath( String list ) {
    if( classLoader instanceof UpdateableClassLoader == false ) {
      return;
    }
    // commas
    StringTokenizer tk = new StringTokenizer( list, ",", true );
    while( tk.hasMoreElements() ) {
      String url = tk.nextToken().trim();
      if( url.length() <= 1 ) {
        continue;
      }
      try {
        try {
          URL classPathUrl = new URL( url );
          if( classLoader instanceof UpdateableClassLoader ) {
            ( (UpdateableClassLoader) classLoader ).addUrl( classPathUrl );
            continue;
          } else {
            if( BaseUtils.isDebugEnabled() ) {
              BaseUtils.logDebug( "[UpdateableClassLoader] NO UpdateableClassLoader available: can not add "
                  + classPathUrl + " to the classpath" );
            }
          }
        } catch( MalformedURLException e ) {
          // not an URL, try it as file
        }
        File file = new File( url );
        if( file.exists() && file.isDirectory() ) {
          if( !( url.endsWith( "/" ) || url.endsWith( "\\" ) ) ) {
            String test = url + "/";
          }
          ( (UpdateableClassLoader) classLoader ).addUrlOrPath( url );
          File files[] = file.listFiles();
          for( int i = 0; i < files.length; i++ ) {
            if( files[i].isFile() ) {
              if( classLoader instanceof UpdateableClassLoader ) {
                ( (UpdateableClassLoader) classLoader ).addUrlOrPath( files[i].getAbsolutePath() );
              } else if( BaseUtils.isDebugEnabled() ) {
                BaseUtils.logDebug( "[UpdateableClassLoader] NO UpdateableClassLoader available: can not add "
                    + files[i].getAbsolutePath() + " to the classpath" );
              }
            }
          }
        } else if( file.exists() && !file.isDirectory() ) {
          if( classLoader instanceof UpdateableClassLoader ) {
            ( (UpdateableClassLoader) classLoader ).addUrlOrPath( file.getAbsolutePath() );
          } else if( BaseUtils.isDebugEnabled() ) {
            BaseUtils.logDebug( "[UpdateableClassLoader] NO UpdateableClassLoader available: can not add "
                + file.getAbsolutePath() + " to the classpath" );
          }
        } else if( BaseUtils.isDebugEnabled() ) {
          BaseUtils.logDebug( "file or directory at location " + url + " not found." );
        }
      } catch( Throwable t ) {
        if( BaseUtils.isDebugEnabled() ) {
          BaseUtils.logDebug( t );
        }
      }
    }
  }

  /**
   * Creates a {@link SAXParserFactory}. The built-in implementation is loaded with the current classloader; if this
   * fails the default {@link SAXParserFactory} is used.
   *
   * @return the {@link SAXParserFactory}
   */
  public static SAXParserFactory createSAXParserFactory() {
    try {
      Class saxFactoryClass;
      saxFactoryClass = BaseUtils.loadClass( "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl" );
      return (SAXParserFactory) saxFactoryClass.newInstance();
    } catch( Exception e ) {
      BaseUtils.logInfo( "SAXParserFactory: " + e.getMessage() );
      return SAXParserFactory.newInstance();
    }
  }

  /**
   * Creates a {@link DocumentBuilderFactory}. The built-in implementation is loaded with the current classloader; if
   * this fails the default {@link DocumentBuilderFactory} is used.
   *
   * @return the {@link DocumentBuilderFactory}
   */
  public static DocumentBuilderFactory createDocumentBuilderFactory() {
    try {
      Class saxFactoryClass;
      saxFactoryClass = BaseUtils.loadClass( "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl" );
      return (DocumentBuilderFactory) saxFactoryClass.newInstance();
    } catch( Exception e ) {
      BaseUtils.logInfo( "DocumentBuilderFactory: " + e.getMessage() );
      return DocumentBuilderFactory.newInstance();
    }
  }

  /**
   * Checks the {@link DocumentBuilderFactory} and prints warning if it is not the build in factory.
   *
   * @param name the product name
   */
  public static void checkForBuildInDocumentBuilderFactory( String name ) {
    DocumentBuilderFactory test = DocumentBuilderFactory.newInstance();
    if( test.getClass().getName().startsWith( "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactory" ) == false ) {
      BaseUtils.logWarn( "You are using the DocumentBuilderFactory '" + test.getClass().getName()
          + "' which is not the default factory. " + "This may cause problem using the " + name + "." );
    }
  }

  /**
   * Compares two IP addresses. An <code>Exception</code> is thrown if <code>a</code> or <code>b</code> is not a valid
   * IP address.
   * <pre>
   * address 1: 203.0.113.10
   * address 2: 203.0.113.20
   * Result   : -1
   * </pre>
   *
   * @param a Internet Protocol (IP) address
   * @param b Internet Protocol (IP) address
   * @return -1 if a less than b, 0 if a equals b and 1 if a greater than b
   * @throws Exception if the operation fails
   */
  public static int compareAddresses( String a, String b ) throws Exception {
    if( a == null || b == null || a.length() == 0 || b.length() == 0 ) {
      throw new Exception( "comparing address \"" + a + "\" with \"" + b + "\" is not possible" );
    }

    int aByteArray[] = parseAddress( a );
    int bByteArray[] = parseAddress( b );

    for( int i = 0; i < bByteArray.length; i++ ) {
      if( aByteArray[i] < bByteArray[i] ) { // address not in ip range.
        return -1;
      }
      if( aByteArray[i] > bByteArray[i] ) {
        return 1;
      }
    }
    return 0;
  }

  /**
   * Parse a internet protocol address (IPv6 or IPv4) an return the result as integer array. A part before a '/' is
   * removed.
   *
   * @param a address, e.g. 203.0.113.130 or 203.0.113.29/ffff:ffff:ffff:ffff:ffff:ffff:0:0
   * @return an array of 8 values; IPv4 parts are stored starting at index 4, IPv6 parts starting at index 0
   * @throws Exception if parsing the address fails
   */
  private static int[] parseAddress( String a ) throws Exception {
    int aByteArray[] = new int[8];
    try {
      // remove the network address if any
      if( a.indexOf( '/' ) != -1 ) {
        a = a.substring( a.indexOf( '/' ) + 1, a.length() );
      }
      if( a.indexOf( '.' ) != -1 ) { // IPv4
        StringTokenizer tk = new StringTokenizer( a, "." );
        for( int i = 4; tk.hasMoreElements(); ) {
          String token = tk.nextToken();
          if( token.equals( "." ) == false ) {
            aByteArray[i] = Integer.parseInt( token );
            i++;
          }
        }
      } else if( a.indexOf( ':' ) != -1 ) { // IPv6
        StringTokenizer tk = new StringTokenizer( a, ":" );
        for( int i = 0; tk.hasMoreElements(); ) {
          String token = tk.nextToken();
          if( token.equals( ":" ) == false ) {
            aByteArray[i] = Integer.parseInt( token, 16 );
            i++;
          }
        }
      } else {
        throw new Exception( "Address \"" + a
            + "\" is whether an Internet Protocol version 4 (IPv4) address nor an Internet Protocol version 6 (IPv6) address." );
      }
    } catch( NumberFormatException e ) {
      throw new Exception( "Address \"" + a + "\" is invalid" );
    } catch( ArrayIndexOutOfBoundsException e ) {
      throw new Exception( "Address \"" + a + "\" is invalid" );
    }
    return aByteArray;
  }

  /**
   * Tries to detect the type of document from its first bytes.
   *
   * @param sourceBytes the first bytes of the document
   * @return 0 if unknown, 1 for a compound document (doc/xls), 2 for an XML document starting with an 'inet' tag, 3
   *         for an XML document starting with a 'Report' tag and 4 for a zip file
   */
  public static int detectDocumentType( final byte[] sourceBytes ) {
    if( sourceBytes == null || sourceBytes.length == 0 ) {
      return 0;
    }

    // Check if source is of word or excel type
    if( sourceBytes.length >= 0x200 && sourceBytes[0] == ((byte) 0xd0) && sourceBytes[1] == ((byte) 0xcf)
            && sourceBytes[2] == ((byte) 0x11) && sourceBytes[3] == ((byte) 0xe0) && sourceBytes[4] == ((byte) 0xa1)
            && sourceBytes[5] == ((byte) 0xb1) && sourceBytes[6] == ((byte) 0x1a) && sourceBytes[7] == ((byte) 0xe1) ) {
      return 1;
    }

    // XLSX is read as zip.
    if( sourceBytes.length > 2 && sourceBytes[0] == ((byte) 0x50) && sourceBytes[1] == ((byte) 0x4b) ) {
      return 4;
    }

    int startPos = 0;
    while( ( sourceBytes[startPos] & 0xff ) != 0x3c ) {
      startPos++;
      if( startPos >= sourceBytes.length ) {
        return 0;
      }
    }
    // check if the xml declaration is present. Check sourceBytes[pos] to sourceBytes[pos+4]
    if( sourceBytes.length <= startPos + 60 || sourceBytes[startPos] != '<' || sourceBytes[startPos + 1] != '?'
            || ( sourceBytes[startPos + 2] | 0x20 ) != 'x'
            || ( sourceBytes[startPos + 3] | 0x20 ) != 'm'
            || ( sourceBytes[startPos + 4] | 0x20 ) != 'l' ) {
      return 0;
    }

    // find the first tag that is not a declaration, processing instruction or comment
    int lastPos = startPos + 4;
    do {
      lastPos++;
      if( lastPos + 1 >= sourceBytes.length ) {
        return 0;
      }
    } while( sourceBytes[lastPos] != '<' || sourceBytes[lastPos + 1] == '&' || sourceBytes[lastPos + 1] == '?'
            || sourceBytes[lastPos + 1] == '%' || sourceBytes[lastPos + 1] == '!' );

    // check if the tag is inet or Report. Check sourceBytes[lastPos] to sourceBytes[lastPos+6]
    if( ( lastPos + 6 ) >= sourceBytes.length ) {
      return 0;
    }

    if( sourceBytes[lastPos + 1] == 'i' && sourceBytes[lastPos + 2] == 'n' && sourceBytes[lastPos + 3] == 'e'
        && sourceBytes[lastPos + 4] == 't' ) // 'inet'
    {
      return 2;
    }

    // check report
    if( sourceBytes[lastPos + 1] == 'R' && sourceBytes[lastPos + 2] == 'e' && sourceBytes[lastPos + 3] == 'p'
        && sourceBytes[lastPos + 4] == 'o' && sourceBytes[lastPos + 5] == 'r' && sourceBytes[lastPos + 6] == 't' ) // 'Report'
    {
      return 3;
    }

    return 0;
  }

  /**
   * Tries to detect the type of document described in the given input stream.
   *
   * @param is the input stream.
   * @return the possible document type.
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public static int detectDocumentType( final InputStream is ) throws IOException {
    final byte[] sourceBytes = new byte[512];
    int current = 0;
    while( current < sourceBytes.length ) {
      final int read = is.read( sourceBytes, current, sourceBytes.length - current );
      if( read < 0 ) {
        break;
      }
      current += read;
    }

    return detectDocumentType( sourceBytes );
  }

  /**
   * Only if paranoid logging is activated, logs the current status of the total, free and used memory.
   *
   * @param string to be printed in this row
   */
  public static void logMemory( String string ) {
    if( isParanoidEnabled() ) {
      Runtime runtime = Runtime.getRuntime();
      long memoryTotal = runtime.totalMemory();
      long memoryFree = runtime.freeMemory();
      long totalMB = memoryTotal / 1024L / 1024L;
      long freeMB = memoryFree / 1024L / 1024L;
      long usedMB = totalMB - freeMB;

      StringBuilder sb = new StringBuilder();
      sb.append( "Memory at \"" ).append( string ).append( "\": " );
      sb.append( "total=" ).append( totalMB ).append( " MB\t" );
      sb.append( "free=" ).append( freeMB ).append( " MB\t" );
      sb.append( "used=" ).append( usedMB ).append( " MB" );
      logParanoid( sb.toString() );
    }
  }

}
