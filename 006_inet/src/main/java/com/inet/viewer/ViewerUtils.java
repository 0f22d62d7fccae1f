package com.inet.viewer;

import com.inet.annotations.InternalApi;
import com.inet.viewer.i18n.MessageBundle;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.security.AccessControlException;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * Some static help methods that are used all over the code.
 * 
 *
 */
@InternalApi
public class ViewerUtils
{
    /** operating system id */
    public static final int LINUX = 0;

    /** operating system id */
    public static final int WINDOWS = 1;

    /** operating system id */
    public static final int MAC = 2;

    /** max url length */
    public static final int MAX_URL_LENGTH = 2048;

    /**
     * Lower-case hex digits used by encode for %XX escapes.
     */
    private static final char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    static int sizeLimitHigh = 3 * 16 * 1024 * 1024; // 48 MByte
    static int sizeLimitLow = 16 * 1024 * 1024; // 16 MByte

    private static String ccVersion = null;
    private static String protocolVersion = null;

    /**
     * Fonts found by getFontFor, tried first on later calls. Entries are only added here.
     */
    private static ArrayList<Font> fontCache = new ArrayList<Font>();

    /*
     * A caching Hashtable.
     */
    private final static Hashtable imageCache = new Hashtable();

    /**
     * try to load an image and cache it. First check if the image is in the cache. If not load the resource, from
     * 'images/' if the name contains no '/'.
     *
     * @param name the filename as resource of the image
     * @return the icon or an empty 16x16 icon if the image couldn't be loaded.
     */
    public final static ImageIcon getImageIcon( String name )
    {
        // Locking on the interned name makes concurrent requests for the same image load it once,
        // while different names load in parallel. Interned strings are shared JVM-wide, so the
        // lock is shared with any code synchronizing on an equal literal.
        synchronized( name.intern() )
        {
            ImageIcon icon = (ImageIcon)imageCache.get( name );
            if( icon != null )
            {
                return icon;
            }

            // A name containing '/' is used as given, relative to this class's package unless it
            // starts with '/'. Other names are looked up under images/ in that package.
            String path = ( name.indexOf( '/' ) >= 0 ) ? name : "images/" + name;
            InputStream is = ViewerUtils.class.getResourceAsStream( path );
            if( is == null )
            {
                error( "Image '" + name + "' can't load." );
                // A missing resource yields a blank transparent 16x16 icon that is not cached, so
                // every later call retries and logs again.
                return new ImageIcon( new BufferedImage( 16, 16, BufferedImage.TYPE_INT_ARGB ) );
            }

            try
            {
                // available() is only a hint, so the buffer is at least 128 bytes and the loop
                // reads until the end of the stream.
                int len = Math.max( 128, is.available() );
                ByteArrayOutputStream baos = new ByteArrayOutputStream( len );
                byte[] buf = new byte[len];
                while( true )
                {
                    int cnt = is.read( buf );
                    // read returns -1 at the end of the stream. A count of 0 also ends the loop.
                    if( cnt <= 0 )
                    {
                        break;
                    }
                    baos.write( buf, 0, cnt );
                }
                is.close();

                icon = new ImageIcon( baos.toByteArray() );
                // Only images that were read successfully are cached. The IOException path returns
                // an uncached blank icon.
                imageCache.put( name, icon );
                return icon;
            }
            catch( IOException e )
            {
                printStackTrace( e );
                return new ImageIcon( new BufferedImage( 16, 16, BufferedImage.TYPE_INT_ARGB ) );
            }
        }
    }

    /**
     * Checks if a the values for a range are OK.
     *
     * @param a the lower value
     * @param b the upper value
     * @param type the data type of the values
     * @return null if OK, else an error message that can be thrown
     */
    public static String checkRange( Object a, Object b, int type )
    {
        // Two nulls mean an open range and are accepted. A single null bound is rejected.
        if( ( a == null ) || ( b == null ) )
        {
            if( ( a == null ) && ( b == null ) )
            {
                return null;
            }
            else
            {
                return MessageBundle.getMsg( "prompt.upperMustBeHigher" );
            }
        }

        // Type codes as they stand: 6/7 compare as Double, 10 as Time, 9/15 as Calendar or Date,
        // 11 as String. Codes 8 and 14 always pass, and any other code is rejected. Values of the
        // wrong class throw ClassCastException.
        switch( type )
        {
            case 6:
            case 7:
            {
                if( ( (Double)a ).compareTo( (Double)b ) <= 0 )
                {
                    return null;
                }
                break;
            }
            case 8:
            case 14:
            {
                return null;
            }
            case 10:
            {
                if( ( (Time)a ).before( (Time)b ) || a.equals( b ) )
                {
                    return null;
                }
                break;
            }
            case 9:
            case 15:
            {
                Calendar ca = null;
                if( a instanceof Calendar )
                {
                    ca = (Calendar)a;
                }
                else
                    if( a instanceof Date )
                    {
                        ca = Calendar.getInstance();
                        ca.setTime( (Date)a );
                        // A Date upper bound is turned into a Calendar so that ca.before(b)
                        // compares two Calendars. Calendar.before returns false for any
                        // non-Calendar argument.
                        if( b instanceof Date )
                        {
                            Calendar cb = Calendar.getInstance();
                            cb.setTime( (Date)b );
                            b = cb;
                        }
                    }
                    else
                    {
                        return MessageBundle.getMsg( "prompt.invalid_value", a );
                    }
                if( ca.before( b ) || a.equals( b ) )
                {
                    return null;
                }
                break;
            }
            // When a is greater than b, execution falls through to default and ends with the error
            // message.
            case 11:
            {
                if( ( (String)a ).compareTo( (String)b ) <= 0 )
                    return null;
            }
            default:
            {
                break;
            }
        }

        return MessageBundle.getMsg( "prompt.upperMustBeHigher" );
    }

    /**
     * Simple encoding with + for space.
     *
     * @param str the text to encode
     * @return an encoded string
     */
    public static String encode( String str )
    {
        // Example: "a b/&" becomes "a+b%2F%26%2338%3B". ASCII characters that are not kept
        // literally become %XX. '&' and every character at or above 128 become the percent-encoded
        // form of "&#N;", where N is the UTF-16 code unit in decimal.
        StringBuffer buf = new StringBuffer();
        int len = str.length();
        for( int i = 0; i < len; i++ )
        {
            char ch = str.charAt( i );
            switch( ch )
            {
                case ' ':
                    buf.append( '+' );
                    break;
                case '-':
                case '_':
                case '.':
                case '*':
                    buf.append( ch );
                    break;
                default:
                    // Digits, ASCII letters and -_.* stay literal, and a space becomes '+'.
                    if( '0' <= ch && ch <= '9' || 'a' <= ch && ch <= 'z' || 'A' <= ch && ch <= 'Z' )
                    {
                        buf.append( ch );
                    }
                    else
                        if( ( ch < 128 ) && ( ch != 38 ) ) // dont translate & (38)
                        {
                            buf.append( '%' );
                            buf.append( hexDigits[( ch >> 4 ) & 0x0f] );
                            buf.append( hexDigits[( ch ) & 0x0f] );
                        }
                        else
                        {
                            // special translation, to avoid the & translation by the browser to &amp;
                            buf.append( "%26%23" );
                            buf.append( (int)ch );
                            buf.append( "%3B" );
                        }

                    break;
            }
        }
        return buf.toString();
    }

    /**
     * Null in gives null out. The five markup characters become numeric references, for example
     * "a<b" gives "a&#60;b". All other characters are copied unchanged.
     */
    static String escapeHtml( String str )
    {
        if( str == null )
        {
            return null;
        }

        StringBuffer result = new StringBuffer( str.length() );
        for( int i = 0; i < str.length(); i++ )
        {
            switch( str.charAt( i ) )
            {
                case '<':
                    result.append( "&#60;" );
                    break;

                case '>':
                    result.append( "&#62;" );
                    break;

                case '"':
                    result.append( "&#34;" );
                    break;

                case '&':
                    result.append( "&#38;" );
                    break;

                case '\'':
                    result.append( "&#39;" );
                    break;

                default:
                    result.append( str.charAt( i ) );
            }
        }
        return result.toString();
    }

    /**
     * Logs a message. Converts null to "null".
     *
     * @param msg the message
     * @see ViewerUtils#setLogStream(PrintStream)
     */
    public static void log( String msg )
    {
        // The stream is read once into a local, so a concurrent setLogStream(null) cannot cause a
        // NullPointerException between the check and the println.
        PrintStream stream = logStream;
        if( stream != null )
        {
            synchronized( timeFormat )
            {
                stream.println( "[Viewer,INFO," + timeFormat.format( new Date() ) + "] " + String.valueOf( msg ) );
            }
        }
    }

    /**
     * Logs a message. Converts null to "null".
     *
     * @param msg the message
     * @see ViewerUtils#setLogStream(PrintStream)
     */
    public static void debug( String msg )
    {
        // debugEnabled starts as true, so debug lines are written until setDebug(false) is called.
        if( debugEnabled )
        {
            PrintStream stream = logStream;
            if( stream != null )
            {
                synchronized( timeFormat )
                {
                    stream.println( "[Viewer,DEBUG," + timeFormat.format( new Date() ) + "] " + String.valueOf( msg ) );
                }
            }
        }
    }

    /**
     * Logs an error message. Converts null to "null".
     *
     * @param msg the error message
     * @see ViewerUtils#setLogStream(PrintStream)
     */
    public static void error( String msg )
    {
        PrintStream stream = logStream;
        if( stream != null )
        {
            // Error lines carry no timestamp and take no lock.
            stream.println( "[Viewer,ERROR] " + String.valueOf( msg ) );
        }
    }

    /**
     * Logs the client version and environment data.
     *
     * @param version the version string
     */
    public static void logClientData( String version )
    {
        // With logging off, no system properties are read. A property lookup that throws is
        // ignored.
        if( logStream == null )
        {
            return;
        }
        log( "i-net Clear Reports client version: " + version );
        try
        {
            log( "Java vendor: " + System.getProperty( "java.vendor" ) );
            log( "Java version: " + System.getProperty( "java.version" ) );
            log( "Operating System: " + System.getProperty( "os.name" ) );
            log( "OS architecture: " + System.getProperty( "os.arch" ) );
            log( "OS version: " + System.getProperty( "os.version" ) );
        }
        catch( Throwable t )
        {
            // ignore
        }
    }

    private static String serverVersionPrefix = "i-net Clear Reports server version: ";
    private static boolean serverVersionLogged = false;

    /**
     * Logs the server version.
     *
     * @param version the server version
     */
    public static void logServerVersion( String version )
    {
        PrintStream stream = logStream;
        // Calls made while the stream is null do not use up the one-time log. The first call with
        // a stream present logs the version, and later calls log nothing.
        if( !serverVersionLogged && stream != null )
        {
            serverVersionLogged = true;
            stream.println( serverVersionPrefix + version );
        }
    }

    // SimpleDateFormat needs synchronization
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat( "M/d H:mm:ss" );

    private static boolean debugEnabled = true;
    /**
     * Defaults to System.out. Setting it to null silences log, debug, error and printStackTrace.
     */
    private static PrintStream logStream = System.out;

    /**
     * Sets the stream for logging messages.
     *
     * @param stream the log stream
     */
    public static void setLogStream( PrintStream stream )
    {
        logStream = stream;
    }

    /**
     * Gets the stream for logging messages.
     * 
     * @return the out stream
     */
    public static PrintStream getLogStream()
    {
        return logStream;
    }

    /**
     * Set the debug flag
     * 
     * @param debug true, if debug infos should be logged
     */
    public static void setDebug( boolean debug )
    {
        debugEnabled = debug;
    }

    /**
     * Print stack trace into the log stream.
     */
    public static void printStackTrace( Throwable ex )
    {
        PrintStream stream = logStream;
        if( stream != null )
        {
            ex.printStackTrace( stream );
        }
    }

    private static Preferences getPreferences()
    {
        // Values live in the user preference tree under the node for this package.
        return Preferences.userNodeForPackage( ReportViewer.class );
    }

    private static Preferences getPreferencesNode( String reportName )
    {
        // Preferences.node takes a path, so an id containing '/' creates nested nodes.
        return getPreferences().node( reportName );
    }

    /**
     * Get a stored string preference value.
     *
     * @param id a unique identifier for the object.
     * @param key the name of the value.
     * @param def the default value
     * @return the preference value
     */
    public static String getStringPref( String id, String key, String def )
    {
        try
        {
            // Under a security manager that denies preference access, the default is returned.
            return getPreferencesNode( id ).get( key, def );
        }
        catch( AccessControlException e )
        {
            logStream.println( "Cannot access preferences" );
        }
        return def;
    }

    /**
     * Store a string preference value. A null value removes the stored value.
     * @param id a unique identifier for the object.
     * @param key the name of the value.
     * @param value the value to store or null
     */
    public static void setStringPref( String id, String key, String value )
    {
        try
        {
            Preferences node = getPreferencesNode( id );
            if( value == null )
            {
                if( node.get( key, null ) != null )
                {
                    node.remove( key );
                }
            }
            else
            {
                node.put( key, value );
            }
        }
        catch( AccessControlException e )
        {
            logStream.println( "Cannot access preferences" );
        }
    }

    /**
     * Get the cc version that was set with {@link #setVersionInfo(String, String)}.
     *
     * @return the version string
     */
    public static String getCCVersion()
    {
        return ccVersion;
    }

    /**
     * Get the protocol version that was set with {@link #setVersionInfo(String, String)}.
     *
     * @return the version string
     */
    public static String getProtocolVersion()
    {
        return protocolVersion;
    }

    /**
     * Set the report Information. Null values leave the current values unchanged.
     *
     * @param sProtocolVersion the protocol version
     * @param ccVersion the cc version
     */
    public static void setVersionInfo( String sProtocolVersion, String ccVersion )
    {
        if( ccVersion != null )
        {
            ViewerUtils.ccVersion = ccVersion;
        }
        if( sProtocolVersion != null )
        {
            protocolVersion = sProtocolVersion;
        }
    }

    static Frame sharedFrame;

    /**
     * Create a new invisible frame as a container.
     *
     * @return the shared invisible frame, never null
     */
    static Frame getSharedFrame()
    {
        // The frame is created lazily. addNotify gives it a native peer without showing it, and
        // the peer is created again if it has been released since.
        if( sharedFrame == null )
        {
            sharedFrame = new Frame();
            sharedFrame.addNotify();
            sharedFrame.setBackground( Color.white );
        }
        else
        {
            if( sharedFrame.getPeer() == null )
            {
                sharedFrame.addNotify();
            }
        }
        return sharedFrame;
    }

    /**
     * Runs the specified <code>runnable</code> by calling <code>invokeAndWait()</code> if the current thread is not the
     * Swing dispatching thread. Otherwise it runs the specified <code>runnable</code> by calling its <code>run</code>
     * method.
     *
     * @param runnable the task to be performed
     * @throws InvocationTargetException if an exception is thrown while running the <code>runnable</code>
     * @throws InterruptedException when an other thread has interrupted current thread
     */
    static void invokeOnEventThread( Runnable runnable ) throws InterruptedException, InvocationTargetException
    {
        // invokeAndWait throws an Error when called on the dispatch thread, so on that thread the
        // runnable is run directly.
        if( EventQueue.isDispatchThread() )
        {
            runnable.run();
        }
        else
        {
            EventQueue.invokeAndWait( runnable );
        }
    }

    /**
     * Return the standard keyboard shortcut mask for this toolkit.
     *
     * @return an integer bitmask of the modifiers
     */
    static int getMenuShortcutMask()
    {
        return Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    }

    private static boolean protocolWarned;

    static boolean isProtocolWarned()
    {
        return protocolWarned;
    }

    static void setProtocolWarned( boolean value )
    {
        // Logs only on the switch from false to true, so repeated warnings are not logged again.
        if( value && !protocolWarned )
        {
            debug( "Viewer could be outdated - report comes from a later protocol version: " + getProtocolVersion() );
        }
        protocolWarned = value;
    }

    /**
     * Uses the {@link Desktop} object.
     *
     * @param methodName the name of the method in class Desktop
     * @param file the argument of the method in class Desktop
     * @return true in case of success
     *
     * @throws Throwable If an error occurs.
     */
    public static boolean useDesktopMethod( String methodName, Object file ) throws Throwable
    {
        // mailto is handled first on every system, and file must then be a URI.
        if( file.toString().startsWith( "mailto:" ) )
        {
            Desktop.getDesktop().mail( (URI)file );
            return true;
        }
        // On Windows the method returns false without trying Desktop. The method is looked up by
        // the runtime class of file, so the argument class must match a Desktop parameter type
        // exactly. All failures are swallowed and give false.
        if( getOperatingSystem() != WINDOWS )
        {
            try
            {
                Class<?> desktop = Class.forName( "java.awt.Desktop" );
                Object desktopObject = desktop.getMethod( "getDesktop" ).invoke( null );
                desktop.getMethod( methodName, file.getClass() ).invoke( desktopObject, file );
                return true;
            }
            catch( Throwable ex )
            {
                //ignore
            }
        }
        return false;
    }

    /**
     * Returns one of the following predefined operating system IDs: <code><ul><li>LINUX = 0<li>WINDOWS = 1<li>MAC =
     * 2</ul></code>
     *
     * @return one of the predefined operating system IDs
     */
    public static int getOperatingSystem()
    {
        // os.name is matched case-sensitively anywhere in the string. Any other system, or a
        // failed lookup, counts as LINUX.
        int OS = LINUX;
        try
        {
            String name = System.getProperty( "os.name" );
            if( name.indexOf( "Win" ) != -1 )
            {
                OS = WINDOWS;
            }
            else
                if( name.indexOf( "Mac" ) != -1 )
                {
                    OS = MAC;
                }
        }
        catch( Exception ex )
        {
            // ignore
        }
        return OS;
    }

    /**
     * Shows the url with operating system specific commands.
     *
     * @param url the url to show
     *
     * @throws RuntimeException If an error occurs.
     */
    public static void showDocumentOldMethod( Object url ) throws RuntimeException
    {
        int OS = getOperatingSystem();
        String urlString = url.toString();
        try
        {
            if( urlString.length() > MAX_URL_LENGTH )
            {
                // Cut the URL to the maximum length, but before a "%" escape that would be cut in the middle
                int cut = ( urlString.lastIndexOf( '%', MAX_URL_LENGTH ) <= ( MAX_URL_LENGTH - 3 ) ) ? MAX_URL_LENGTH
                    : urlString.lastIndexOf( '%', MAX_URL_LENGTH );
                // Example: the last '%' at index 2047 gives a cut at 2047, so no partial escape
                // remains. A last '%' at 2045 or earlier, or none at all, gives a cut at 2048.
                urlString = urlString.substring( 0, cut );
            }
            if( OS == WINDOWS )
            {
                // unfortunately under Windows URLs containing esp. the '&' charakter
                // must be quoted with ""; quotes inside the URL are escaped so they can't end the quoting
                String cmd = "cmd.exe /C start \"Open file\" " + '\"' + urlString.replace( "\"", "%22" ) + '\"';
                Runtime.getRuntime().exec( cmd );
            }
            else
                if( OS == MAC )
                {
                    // try "open" first, FileManager.openURL() is the fallback
                    Process proc = Runtime.getRuntime().exec( new String[]{ "open", urlString } );
                    // waitFor blocks until "open" exits. Only a non-zero exit code leads to the
                    // FileManager fallback.
                    if( proc.waitFor() != 0 )
                    {
                        Class<?> filemanager = Class.forName( "com.apple.eio.FileManager" );
                        filemanager.getDeclaredMethod( "openURL", new Class[]{ String.class } ).invoke( null, new Object[]{ url } );
                    }
                }
                else
                { // try the best means to open for a standard Linux distribution:
                    // Entries are tried in order until one exits with 0. An entry containing
                    // spaces is split into a command and its arguments, for example "kfmclient
                    // exec" gives {"kfmclient", "exec", url}. A missing program throws and the
                    // next entry is tried, and if none succeeds the method returns silently.
                    String[] browser_list =
                        { "gnome-open", "kfmclient exec", "sensible-browser", "x-www-browser", "firefox",
                          "google-chrome", "opera", "konqueror", "epiphany", "netscape", "mozilla" };
                    // try to find browser
                    for( int i = 0; i < browser_list.length; i++ )
                    {
                        try
                        {
                            String[] splitted = browser_list[i].split( "\\s+" );
                            String[] command = new String[splitted.length + 1];
                            System.arraycopy( splitted, 0, command, 0, splitted.length );
                            command[command.length - 1] = urlString;
                            Process p = Runtime.getRuntime().exec( command );
                            if( p.waitFor() == 0 ) // exit code 0 means success
                            {
                                break;
                            }
                        }
                        catch( Exception ex )
                        {
                            // ignore
                        }
                    }
                }
        }
        catch( Exception ex )
        {
            // Checked failures from the outer steps reach the caller wrapped in a
            // RuntimeException.
            throw new RuntimeException( "The using the os specific fallback failed: ", ex );
        }
    }

    /**
     * Opens the mail url with operating system specific commands.
     *
     * @param uri the uri
     */
    public static void showMailOldMethod( URL uri )
    {
        int OS = getOperatingSystem();
        try
        {
            if( OS == WINDOWS )
            {
                Runtime.getRuntime().exec( new String[]{ "rundll32", "url.dll,FileProtocolHandler", uri.toString() } );
            }
            else
                if( OS == MAC )
                {
                    Process proc = Runtime.getRuntime().exec( new String[]{ "open", uri.toString() } );
                    if( proc.waitFor() != 0 )
                    {
                        // If the plain "open" fails, the URI is opened with Mail.app named
                        // explicitly.
                        Runtime.getRuntime().exec( new String[]{ "open", "/Applications/Mail.app", uri.toString() } );
                    }
                }
                else
                {
                    // try the best means to open for a standard Linux distribution:
                    String[][] appList =
                        { { "gnome-open", uri.toString() }, { "kfmclient", "exec", uri.toString() },
                          { "thunderbird", uri.toString() },
                          { "evolution", uri.toString() } };
                    // try to find appication
                    for( int i = 0; i < appList.length; i++ )
                    {
                        try
                        {
                            Process p = Runtime.getRuntime().exec( appList[i] );
                            if( p.waitFor() == 0 ) // exit code 0 means success
                            {
                                break;
                            }
                        }
                        catch( Exception ex )
                        {
                            // ignore
                        }
                    }
                }
        }
        catch( Exception ex )
        {
            throw new RuntimeException( "The using the os specific fallback failed: ", ex );
        }
    }

    /**
     * Returns a human readable form of the keyStroke, e.g. "Ctrl+S".
     *
     * @param keyStroke a {@link KeyStroke} or <code>null</code>
     * @return the form of the keyStroke
     */
    public static String keyStrokeToString( KeyStroke keyStroke )
    {
        // Null gives "". Ctrl+Shift+S gives "Ctrl+Shift+S", and with no modifiers the result is
        // just "S". A stroke with VK_UNDEFINED, such as a typed-key stroke, uses its key char.
        String s = "";
        if( keyStroke != null )
        {
            int modifiers = keyStroke.getModifiers();
            if( modifiers > 0 )
            {
                String mod = KeyEvent.getKeyModifiersText( modifiers );
                s = mod + "+";
            }
            int keyCode = keyStroke.getKeyCode();
            if( keyCode != KeyEvent.VK_UNDEFINED )
            {
                s += KeyEvent.getKeyText( keyCode );
            }
            else
            {
                s += keyStroke.getKeyChar();
            }
        }
        return s;
    }

    /**
     * fontId is 1-based and stored at index fontId-1. A font loaded out of id order pads the
     * slots before it with null, so it still lands at that index.
     */
    static Font getCachedFont( ArrayList viewerFonts, int fontId, int requiredSize, RenderData doc )
    {
        FontInfo fontInfo = null;
        if( viewerFonts.size() >= fontId )
        {
            fontInfo = (FontInfo)viewerFonts.get( fontId - 1 );
        }

        // load the font again if it is not cached or cached with a smaller size
        if( ( fontInfo == null ) || ( fontInfo.fontSize < requiredSize ) )
        {
            //get Font
            byte[] newFont = doc.getFontData( fontId );
            if( newFont != null )
            {
                FontInfo nFontInfo = new FontTokenReader().parseFont( newFont );
                if( fontInfo == null )
                {
                    while( viewerFonts.size() < fontId )
                    {
                        viewerFonts.add( null );
                    }
                    viewerFonts.set( fontId - 1, nFontInfo );
                }
                else
                {
                    // Removing the old entry and inserting at fontId-1 replaces the font in its
                    // slot, so the indexes of other fonts stay the same.
                    viewerFonts.remove( fontInfo );
                    viewerFonts.add( fontId - 1, nFontInfo );
                    debug( "replacing font " + fontInfo.font.getName() + fontInfo.font.getStyle() + " with " + nFontInfo.font.getName()
                        + nFontInfo.font.getStyle() );
                }
                fontInfo = nFontInfo;
            }
            else
            {
                debug( "Problems reading Font " + fontId );
                // Without font data, a 150-point SansSerif font is returned and not cached, so the
                // next call asks doc again.
                return new Font( "SansSerif", Font.PLAIN, 150 );
            }
        }
        return fontInfo.font;
    }

    /**
     * Looks for a {@link Font} that can display all characters of the text.
     *
     * @param text the characters to display
     * @return The typeface or <code>null</code>
     */
    public static Font getFontFor( String text )
    {
        if( fontCache.size() > 0 )
        {
            for( Font font : fontCache )
            {
                // canDisplayUpTo returns -1 when every character can be displayed. Empty text
                // therefore matches the first font.
                if( font.canDisplayUpTo( text ) < 0 )
                {
                    return font;
                }
            }
        }

        GraphicsEnvironment genv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] fonts = genv.getAvailableFontFamilyNames();
        if( fonts != null )
        {
            // Families are scanned from last to first. Size 1 is enough because only glyph
            // coverage is tested. The result is null when no family covers the text.
            for( int i = fonts.length - 1; i >= 0; i-- )
            {
                Font font = new Font( fonts[i], Font.PLAIN, 1 );
                if( font.canDisplayUpTo( text ) < 0 )
                {
                    fontCache.add( font );
                    return font;
                }
            }
        }
        return null;
    }

}
