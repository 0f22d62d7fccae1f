package com.inet.viewer;

import com.inet.viewer.i18n.MessageLookup;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.security.AccessControlException;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * Simple class with static util functions
 */
public class ViewerUtils {

    /**
     * OS indentifier
     */
    public static final int LINUX = 0;

    /**
     * OS indentifier
     */
    public static final int WINDOWS = 1;

    /**
     * OS indentifier
     */
    public static final int MAC = 2;

    /**
     * This is the max length that a normal "open url" command can handle.
     */
    public static final int MAX_URL_LENGTH = 1024;

    private static boolean reportOutdated;

    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    static int planeL1FlagHigh = 0x03000000;

    static int planeL1FlagLow = 0x01000000;

    private static String ccVersion = null;

    private static String protocolVersion = null;

    private static final Hashtable imageCache = new Hashtable();

    private static boolean debug = true;

    private static boolean newProtocol;

    /** fonts found by getFontFor, tried first on later calls */
    private static final java.util.List<Font> FALLBACK_FONTS = new java.util.concurrent.CopyOnWriteArrayList<>();

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("M/d H:mm:ss");

    static Frame frame;

    /**
     * Parsed from the first three characters of the "java.version" property.
     */
    private static double javaVersion;
    static {
        try
        {
            javaVersion = Double.parseDouble( System.getProperty( "java.version" ).substring( 0,  3 ) );
        }
        catch( Throwable t )
        {
            printStackTrace( t );
        }
    }

    private static String serverVersionPrefix = "Example Suite server version: ";

    private static boolean serverVersionLogged = false;

    private static PrintStream logStream = System.out;

    /**
     * Get a icon as resource
     * 
     * @param name icon name
     * @return an ImageIcon
     */
    public static final ImageIcon getImageIcon( String name )
    {
        synchronized( name.intern() )
        {
            ImageIcon result = (ImageIcon)imageCache.get( name );
            if( result != null )
            {
                return result;
            }
            String fullName;
            if( name.indexOf( '/' ) >= 0 )
            {
                fullName = name;
            }
            else
            {
                fullName = "images/" + name;
            }
            InputStream inputStream = ViewerUtils.class.getResourceAsStream( fullName );
            if( inputStream == null )
            {
                error( "Image '" + name + "' can't load." );
                return new ImageIcon( new BufferedImage( 16, 16, BufferedImage.TYPE_INT_ARGB ) );
            }
            try
            {
                int len = Math.max( 128, inputStream.available() );
                ByteArrayOutputStream bout = new ByteArrayOutputStream( len );
                byte[] buf = new byte[len];
                while( true )
                {
                    int read = inputStream.read( buf );
                    if( read <= 0 )
                    {
                        break;
                    }
                    bout.write( buf, 0, read );
                }
                inputStream.close();
                result = new ImageIcon( bout.toByteArray() );
                imageCache.put( name, result );
                return result;
            }
            catch( IOException e )
            {
                printStackTrace( e );
            }
            return new ImageIcon( new BufferedImage( 16, 16, BufferedImage.TYPE_INT_ARGB ) );
        }
    }

    /**
     * Check if a range (from, to) would be valid
     * 
     * @param from the first value
     * @param to the second value
     * @param type the assumed value type
     * @return the error message or null if the range is valid
     */
    public static String checkRange( Object from, Object to, int type )
    {
        if( from != null && to != null )
        {
            switch( type )
            {
                case 11:
                    if( ( (String)from ).compareTo( (String)to ) <= 0 )
                    {
                        return null;
                    }
                    break;
                case 6:
                case 7:
                    if( ( (Double)from ).compareTo( (Double)to ) <= 0 )
                    {
                        return null;
                    }
                    break;
                case 9:
                case 15:
                    Calendar fromCalendar = null;
                    Calendar toCalendar = null;
                    if( from instanceof Calendar )
                    {
                        fromCalendar = (Calendar)from;
                        if( to instanceof Calendar )
                        {
                            toCalendar = (Calendar)to;
                        }
                    }
                    else if( from instanceof Date )
                    {
                        fromCalendar = Calendar.getInstance();
                        fromCalendar.setTime( (Date)from );
                        if( to instanceof Date )
                        {
                            toCalendar = Calendar.getInstance();
                            toCalendar.setTime( (Date)to );
                        }
                        else if( to instanceof Calendar )
                        {
                            toCalendar = (Calendar)to;
                        }
                    }
                    else
                    {
                        return MessageLookup.formatMessage( "prompt.invalid_value", from );
                    }
                    if( fromCalendar.before( toCalendar ) || from.equals( to ) )
                    {
                        return null;
                    }
                    break;
                case 10:
                    if( ( (Time)from ).before( (Time)to ) || from.equals( to ) )
                    {
                        return null;
                    }
                    break;
                case 8:
                case 14:
                    return null;
                default:
                    break;
            }
        }
        else if( from == null && to == null )
        {
            return null;
        }
        return MessageLookup.getMessage( "prompt.upperMustBeHigher" );
    }

    /**
     * URL-encode a string. Characters outside of ASCII and '&amp;' are written as
     * escaped numeric entities.
     * 
     * @param string the decoded string
     * @return the encoded string
     */
    public static String encode( String string )
    {
        StringBuffer buffer = new StringBuffer();
        int length = string.length();
        for( int i = 0; i < length; i++ )
        {
            char ch = string.charAt( i );
            switch( ch )
            {
                case ' ':
                    // space is written as '+', not %20
                    buffer.append( '+' );
                break;
                case '-':
                case '_':
                case '.':
                case '*':
                    buffer.append( ch );
                break;
                default:
                    if( ( '0' <= ch && ch <= '9' ) || ( 'a' <= ch && ch <= 'z' ) || ( 'A' <= ch && ch <= 'Z' ))
                    {
                        buffer.append( ch );
                    }
                    else if( ch < 0x80 && ch != '&')
                    {
                        buffer.append( '%' );
                        buffer.append( HEX_DIGITS[ ( ch >> 4 ) & 0xf ] );
                        buffer.append( HEX_DIGITS[ ch & 0xf ] );
                    }
                    else
                    {
                        buffer.append( "%26%23" ); // escaped "&#", followed by the char code and an escaped ';'
                        buffer.append( (int)ch );
                        buffer.append( "%3B" );
                    }
            }
        }
        return buffer.toString();
    }

    /**
     * Encode HTML entities.
     * 
     * @param string the decoded string
     * @return the encoded string, or null if <code>string</code> is null.
     */
    static String escapeHtml( String string )
    {
        if( string == null )
        {
            return null;
        }
        StringBuffer buffer = new StringBuffer( string.length() );
        for( int i = 0; i < string.length(); i++ )
        {
            char ch = string.charAt( i );
            switch( ch )
            {
                case '<':
                    buffer.append( "&#60;" );
                break;
                case '>':
                    buffer.append( "&#62;" );
                break;
                case '&':
                    buffer.append( "&#38;" );
                break;
                case '\'':
                    buffer.append( "&#39;" );
                break;
                case '"':
                    buffer.append( "&#34;" );
                break;
                default:
                    buffer.append( string.charAt( i ) );
            }
        }
        return buffer.toString();
    }

    /**
     * Write a message to the logfile.
     * 
     * @param str the message
     */
    public static void log( String str )
    {
        PrintStream out = logStream;
        if( out != null )
        {
            synchronized( timeFormat )
            {
                out.println( "[Viewer,INFO," + timeFormat.format( new Date() ) + "] " + str );
            }
        }
    }

    /**
     * Write a debug message to the logfile.
     * 
     * @param str the message
     */
    public static void debug( String str )
    {
        if( debug )
        {
            PrintStream out = logStream;
            if( out != null )
            {
                synchronized( timeFormat )
                {
                    out.println( "[Viewer,DEBUG," + timeFormat.format( new Date() ) + "] " + str );
                }
            }
        }
    }

    /**
     * Write an error message to the logfile.
     * 
     * @param str the message
     */
    public static void error( String str )
    {
        PrintStream out = logStream;
        if( out != null )
        {
            out.println( "[Viewer,ERROR] " + str );
        }
    }

    /**
     * Write some basic stuff to the logfile.
     * 
     * @param vasion the version
     */
    public static void logClientData( String vasion )
    {
        if( logStream != null )
        {
            ViewerUtils.log( "Example Suite client version: " + vasion );
            try
            {
                ViewerUtils.log( "Java vendor: " + System.getProperty( "java.vendor" ) );
                ViewerUtils.log( "Java version: " + System.getProperty( "java.version" ) );
                ViewerUtils.log( "Operating System: " + System.getProperty( "os.name" ) );
                ViewerUtils.log( "OS architecture: " + System.getProperty( "os.arch" ) );
                ViewerUtils.log( "OS version: " + System.getProperty( "os.version" ) );
            }
            catch( Throwable t )
            {
                // ignore
            }
        }
    }

    /**
     * @param str the version
     */
    public static void logServerVersion( String str )
    {
        PrintStream out = logStream;
        if( !serverVersionLogged && out != null )
        {
            serverVersionLogged = true;
            out.println( serverVersionPrefix + str );
        }
    }

    /**
     * @param out the stream
     */
    public static void setLogStream( PrintStream out )
    {
        logStream = out;
    }

    /**
     * @return the stream
     */
    public static PrintStream getLogStream()
    {
        return logStream;
    }

    /**
     * @param t the throwable
     */
    public static void printStackTrace( Throwable t )
    {
        PrintStream out = logStream;
        if( out != null )
        {
            t.printStackTrace( out );
        }
    }

    private static Preferences getPackagePreferences()
    {
        return Preferences.userNodeForPackage( ReportViewer.class );
    }

    /**
     * @param path the path of the preferences
     * @return the preferences
     */
    private static Preferences getPrefNode( String path )
    {
        return getPackagePreferences().node( path );
    }

    /**
     * @param path the path
     * @param key the key
     * @param defVal the default value
     * @return the value
     */
    public static String getStringPref( String path, String key, String defVal )
    {
        try
        {
            return getPrefNode( path ).get( key, defVal );
        }
        catch( AccessControlException e )
        {
            logStream.println( "Cannot access preferences" );
            return defVal;
        }
    }

    /**
     * @param path the path
     * @param key the key
     * @param value the new value
     */
    public static void setStringPref( String path, String key, String value )
    {
        try
        {
            Preferences pref = getPrefNode( path );
            if( value == null )
            {
                if( pref.get( key, null ) != null )
                {
                    pref.remove( key );
                }
            }
            else
            {
                pref.put( key, value );
            }
        }
        catch( AccessControlException e )
        {
            logStream.println( "Cannot access preferences" );
        }
    }

    /**
     * @return the version
     */
    public static String getCCVersion()
    {
        return ccVersion;
    }

    /**
     * @return the version
     */
    public static String getProtocolVersion()
    {
        return protocolVersion;
    }

    /**
     * @param protocolVersion the protocl version
     * @param ccVersion the server version
     */
    public static void setVersionInfo( String protocolVersion, String ccVersion )
    {
        if( ccVersion != null )
        {
            ViewerUtils.ccVersion = ccVersion;
        }
        if( protocolVersion != null )
        {
            ViewerUtils.protocolVersion = protocolVersion;
        }
    }

    /**
     * @return the frame
     */
    static Frame getOrCreateFrame()
    {
        if( frame == null )
        {
            frame = new Frame();
            frame.addNotify();
            frame.setBackground( Color.white );
        }
        else if( !frame.isDisplayable() )
        {
            frame.addNotify();
        }
        return frame;
    }

    /**
     * @return the version as 1.6 for Java 6
     */
    public static double getJavaVersion()
    {
        return javaVersion;
    }

    /**
     * Invoke the runnable in the dispatch thread and wait till it is done.
     * Swing is not thread safe, so all code that changes GUI components must
     * run in the dispatch thread.
     * 
     * @param run the runnable with GUI access
     * @throws InterruptedException if the waiting is interrupted
     * @throws InvocationTargetException if a throwable was thrown during the
     *             execution
     * @see EventQueue#invokeAndWait(Runnable)
     */
    static void invokeAndWait( Runnable run ) throws InterruptedException, InvocationTargetException
    {
        if( EventQueue.isDispatchThread() )
        {
            run.run();
        }
        else
        {
            EventQueue.invokeAndWait( run );
        }
    }

    /**
     * get return the shortcut mask
     * 
     * @return the shortcut mask, Ctrl without a display (the toolkit knows no shortcut key then)
     */
    static int getMenuShortcutMask()
    {
        if( java.awt.GraphicsEnvironment.isHeadless() ) {
            return java.awt.event.InputEvent.CTRL_MASK;
        }
        return Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    }

    /**
     * @return is report outdated
     */
    static boolean isReportOutdated()
    {
        return reportOutdated;
    }

    /**
     * @param reportOutdated whether the report comes from a later protocol version
     */
    static void setReportOutdated( boolean reportOutdated )
    {
        /* inform developer, that viewer could be outdated - report comes from a later protocol version */
        if( reportOutdated && !ViewerUtils.reportOutdated )
        {
            ViewerUtils.debug( "Viewer could be outdated - report comes from a later protocol version: "+
                    getProtocolVersion() );
        }
        ViewerUtils.reportOutdated = reportOutdated;
    }

    /**
     * Use the method of the Desktop class.
     *
     * @param method       The name of the method to invoke on the desktop instance.
     * @param methodParams The parameters of the method.
     * @return returns true if the desktop was used.
     */
    public static boolean useDesktopMethod( String method, Object methodParams ) throws Throwable {
        // the Desktop class is not used on Windows
        if( getOperatingSystem() != WINDOWS) {
            try
            {
                Class desktopClass = Class.forName( "java.awt.Desktop" );
                Object desktopInstace = desktopClass.getMethod("getDesktop" ).invoke( null );
                desktopClass.getMethod( method, new Class[] { methodParams.getClass() } ).invoke( desktopInstace,
                                                                                                  new Object[] { methodParams } );

                return true;
            }
            catch( Throwable t )
            {
                return false;
            }
        }
        return false;
    }

    /**
     * Get the operating system
     * @return WINDOWS, MAC or LINUX
     */
    public static int getOperatingSystem() {
        int iOperatingSystem = LINUX;
        try {
            String sOperatingSystem = System.getProperty( "os.name" );
            if( sOperatingSystem.indexOf( "Win" ) != -1 ) {
                iOperatingSystem = WINDOWS;
            }
            else if( sOperatingSystem.indexOf( "Mac" ) != -1 ) {
                iOperatingSystem = MAC;
            }
        }
        catch( Exception e ) { /*ignore*/}
        return iOperatingSystem;
    }

    /**
     * Show a document with operating system specific commands.
     *
     * @param sFileNameAsURL the file name or url with the file to show.
     * @throws RuntimeException if this is not possible
     */
    public static void showDocumentOldMethod( Object sFileNameAsURL ) throws RuntimeException {
        String sCommand;
        int iOperatingSystem = getOperatingSystem();
        try {
            switch( iOperatingSystem )
            {
                case WINDOWS:                                                      //Windows
                    String initialString = sFileNameAsURL.toString();
                    if( sFileNameAsURL instanceof URL ) {
                        if (initialString.length() > MAX_URL_LENGTH) {
                            // cut overlong urls
                            initialString = initialString.substring(0, MAX_URL_LENGTH);
                        }
                        if( !initialString.startsWith("file:" )) {
                            initialString = encodeEverythingBetweenSlashes(initialString);
                        }
                    }
                    // a double quote would end the quoted argument of cmd.exe; it is not valid in
                    // Windows file names and is written in its percent encoded form in urls
                    initialString = initialString.replace( "\"", "%22" );
                    sCommand = "cmd.exe /C start \"Open file\" \"" + initialString + "\"";

                    Runtime rt = Runtime.getRuntime();
                    rt.exec( sCommand );
                break;
                case MAC:                                                          //Mac
                    rt = Runtime.getRuntime();
                    Process p = rt.exec( new String[] { "open", sFileNameAsURL.toString() } );
                    if( p.waitFor() != 0 )
                    {
                        // "open" failed, fall back to the Apple FileManager
                        Method openURL = Class.forName( "com.apple.eio.FileManager" ).getDeclaredMethod( "openURL", new Class[] { String.class } );
                        openURL.invoke( null, new Object[] { sFileNameAsURL } );
                    }
                break;
                default:                                                           //Linux, UNIX
                    String urlToStart = sFileNameAsURL.toString();
                    String[] sBrowsers = new String[]{"gnome-open", "kfmclient exec", "sensible-browser", "x-www-browser", "firefox", "google-chrome", "opera", "konqueror", "epiphany", "netscape", "mozilla"};
                    for( int i = 0; i < sBrowsers.length; i++ )
                    {
                        try {
                            String[] sCommands = sBrowsers[i].split( "\\s+" );
                            String[] fullCmd = new String[sCommands.length + 1];
                            System.arraycopy(sCommands, 0, fullCmd, 0, sCommands.length);
                            fullCmd[fullCmd.length -1] = urlToStart;
                            rt = Runtime.getRuntime();
                            p = rt.exec( fullCmd );
                            if( p.waitFor() == 0 )
                            {
                                break;
                            }
                        }
                        catch( Exception e ) { /*ignore*/}
                    }
            }
        }
        catch( Exception e )
        {
            try
            {
                Runtime.getRuntime().exec( sFileNameAsURL.toString() );
            }
            catch (Exception ignored) { /*ignore*/ }
            throw new RuntimeException( "The using the os specific fallback failed: ", e );
        }
    }

    /**
     * URL-encodes every part that follows one of the separators / % ? &amp; = :
     * and keeps the separators and the text before the first separator.
     *
     * @param sFileNameAsURL - a uri
     * @return The fixed uri
     */
    public static String encodeEverythingBetweenSlashes( String sFileNameAsURL ) {
        try {
            Pattern pattern = Pattern.compile( "([/%?&=:]+)([^/%?&=:]+)" );
            Matcher matcher = pattern.matcher( sFileNameAsURL );
            StringBuffer newUrl = new StringBuffer();
            if (matcher.find()) {
                newUrl.append(sFileNameAsURL.substring(0, matcher.start()));
                newUrl.append(matcher.group(1) + URLEncoder.encode(matcher.group(2), "utf-8"));
                while (matcher.find()) {
                    newUrl.append(matcher.group(1) + URLEncoder.encode(matcher.group(2), "utf-8"));
                }
            }
            sFileNameAsURL = newUrl.toString();
        }
        catch( UnsupportedEncodingException e )
        {
            printStackTrace( e );
        }
        return sFileNameAsURL;
    }

    /**
     * Open a mailto url with operating system specific commands.
     *
     * @param sFileNameAsURL the mailto url to send mail.
     */
    public static void showMailOldMethod( URL sFileNameAsURL ) {
        String sCommand;
        int iOperatingSystem = getOperatingSystem();
        try {
            switch( iOperatingSystem )
            {
                case WINDOWS:                                                      //Windows
                    Runtime rt = Runtime.getRuntime();
                    rt.exec( new String[] { "rundll32", "url.dll,FileProtocolHandler", sFileNameAsURL.toString() } );
                    break;
                case MAC:                                                          //Mac
                    rt = Runtime.getRuntime();
                    Process p = rt.exec( new String[] { "open", sFileNameAsURL.toString() } );
                    if( p.waitFor() != 0 )
                    {
                        // "open" failed, fall back to Mail.app
                        rt.exec( new String[] { "open", "/Applications/Mail.app", sFileNameAsURL.toString() } );
                    }
                    break;
                default:                                                           //Linux, UNIX
                    String[][] sBrowsers = new String[][]{ { "gnome-open", sFileNameAsURL.toString() },
                                                      { "kfmclient", "exec", sFileNameAsURL.toString() },
                                                      { "thunderbird", sFileNameAsURL.toString() },
                                                      { "evolution", sFileNameAsURL.toString() } };
                    for( int i = 0; i < sBrowsers.length; i++ )
                    {
                        try {
                            rt = Runtime.getRuntime();
                            p = rt.exec( sBrowsers[i] );
                            if( p.waitFor() == 0 )
                            {
                                break;
                            }
                        }
                        catch( Exception e ) { /*ignore*/}
                    }
            }
        }
        catch( Exception e )
        {
            try
            {
                Runtime.getRuntime().exec( sFileNameAsURL.toString() );
            }
            catch( Exception e2 )
            { /* ignore */
            }
            throw new RuntimeException( "The using the os specific fallback failed: ", e );
        }
    }

    /**
     * Convert a keystroke to a tooltip hint
     * @param ks KeyStroke to convert
     * @return Tooltip hint
     */
    static public String keyStrokeToString(KeyStroke ks) 
    {
        String sKsText = "";
        if (ks != null)
        {
            int iModifier = ks.getModifiers();
            if (iModifier > 0)
            {
                sKsText = KeyEvent.getKeyModifiersText(iModifier) + "+";
            }
            int iKeyCode = ks.getKeyCode();
            if (iKeyCode != KeyEvent.VK_UNDEFINED) 
            {
                sKsText += KeyEvent.getKeyText(iKeyCode);
            } 
            else 
            {
                sKsText += ks.getKeyChar();
            }
        }
        return sKsText;
    }
    
    /**
     * Get a font from the cache if it is large enough, otherwise load it from the
     * RenderData and put it into the cache.
     * @param cachedFonts the cached fonts, indexed by font number - 1
     * @param inFont the font number
     * @param inFontSize the required size
     * @param inPage RenderData
     * @return the font, or a default font if the font data can't be read
     */
    static Font loadFont( ArrayList cachedFonts, int inFont, int inFontSize, RenderData inPage) {
        FontInfo font = null;
        if( cachedFonts.size() >= inFont ) {
            font = (FontInfo)cachedFonts.get( inFont -1 );
        }
        // Bigger size already cached
        if( font == null || font.ascent < inFontSize ) {
            byte[] fontData = inPage.getFontData( inFont );

            if( fontData != null ) {
                FontInfo oldFont = font;
                font = new FontLoader().loadFont( fontData );

                if( oldFont == null ) {
                    while( cachedFonts.size() < inFont ) {
                        cachedFonts.add( null );
                    }
                    cachedFonts.set( inFont -1, font );

                } else {
                    cachedFonts.remove( oldFont );
                    cachedFonts.add( inFont -1, font );
                    debug("replacing font "+oldFont.font.getName() + oldFont.font.getStyle()
                            +" with "+font.font.getName() + font.font.getStyle());
                }
            }
            if( fontData == null ) {
                debug( "Problems reading Font "+inFont );
                return new Font( "SansSerif", Font.PLAIN, 150 );
            }
        }
        return font.font;
    }
    /**
     * Set whether debug information is logged.
     * @param isDebug true to log debug information
     */
    public static void setDebug( boolean isDebug ) {
        debug = isDebug;
    }

    /**
     * Set whether the server speaks the newer viewer protocol (version above 2.1).
     * @param isNew true for the newer protocol
     */
    public static void setNewProtocol( boolean isNew ) {
        newProtocol = isNew;
    }

    /**
     * Get an embedded font of the report, see {@link #loadFont(ArrayList, int, int, RenderData)}.
     * @param fonts the cached fonts, indexed by font number - 1
     * @param fontId the font number
     * @param charCount the required size
     * @param data the report data
     * @return the font
     */
    public static Font getFont( ArrayList fonts, int fontId, int charCount, RenderData data ) {
        return loadFont( fonts, fontId, charCount, data );
    }
    /**
     * Looks for an installed font that can display all characters of the text. Found fonts are tried first on later
     * calls.
     * @param text the characters to display
     * @return a font of size 1 or null if no installed font can display the text
     */
    public static Font getFontFor( String text ) {
        for( Font font : FALLBACK_FONTS ) {
            if( font.canDisplayUpTo( text ) < 0 ) {
                return font;
            }
        }
        for( String family : java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames() ) {
            Font font = new Font( family, Font.PLAIN, 1 );
            if( font.canDisplayUpTo( text ) < 0 ) {
                FALLBACK_FONTS.add( font );
                return font;
            }
        }
        return null;
    }

    /**
     * Creates the print request attribute that selects a tray of the printer as paper source. The attribute is a class of
     * the JDK's print implementation, the module java.desktop must export sun.print to use it.
     *
     * @param tray the tray
     * @return the attribute
     */
    public static javax.print.attribute.PrintRequestAttribute createSunAlternateMedia( javax.print.attribute.standard.MediaTray tray ) {
        return new sun.print.SunAlternateMedia( tray );
    }
}
