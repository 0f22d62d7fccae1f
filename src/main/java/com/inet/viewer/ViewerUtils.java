package com.inet.viewer;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Logging of the viewer classes: a log stream and a debug flag that the engine sets from its log settings.
 */
public class ViewerUtils {

    /** operating system id of Linux and all other systems */
    public static final int LINUX   = 0;

    /** operating system id of Windows */
    public static final int WINDOWS = 1;

    /** operating system id of Mac OS */
    public static final int MAC     = 2;

    /** fonts found by getFontFor, tried first on later calls */
    private static final List<Font> FALLBACK_FONTS = new CopyOnWriteArrayList<>();

    private static volatile boolean     debug;

    /** the stream for log messages; null silences the logging */
    private static volatile PrintStream logStream = System.out;

    /** the engine version of the server, from the version token */
    private static volatile String      ccVersion;

    /** the protocol version of the viewer stream, from the version token */
    private static volatile String      protocolVersion;

    /** true if the server speaks a protocol newer than 2.1 */
    private static volatile boolean     newProtocol;

    private static volatile boolean     serverVersionLogged;

    private ViewerUtils() {
    }

    /**
     * Set the stream for the log messages of the viewer.
     *
     * @param stream the stream, null to log nothing
     */
    public static void setLogStream( PrintStream stream ) {
        logStream = stream;
    }

    /**
     * @return the stream for the log messages or null
     */
    public static PrintStream getLogStream() {
        return logStream;
    }

    /**
     * Set whether debug information is logged.
     *
     * @param isDebug true to log debug information
     */
    public static void setDebug( boolean isDebug ) {
        debug = isDebug;
    }

    /**
     * @return true if debug information is logged
     */
    public static boolean isDebug() {
        return debug;
    }

    /**
     * Print the stack trace of a throwable into the log stream.
     *
     * @param th the throwable
     */
    public static void printStackTrace( Throwable th ) {
        PrintStream stream = logStream;
        if( stream != null ) {
            th.printStackTrace( stream );
        }
    }

    /**
     * Log the version of the server once, on the first call that finds a log stream.
     *
     * @param version the server version
     */
    public static void logServerVersion( String version ) {
        PrintStream stream = logStream;
        if( !serverVersionLogged && stream != null ) {
            serverVersionLogged = true;
            stream.println( "Server version: " + version );
        }
    }

    /**
     * Set the versions read from the stream. Null values leave the current values unchanged.
     *
     * @param sProtocolVersion the protocol version
     * @param sCcVersion the server version
     */
    public static void setVersionInfo( String sProtocolVersion, String sCcVersion ) {
        if( sCcVersion != null ) {
            ccVersion = sCcVersion;
        }
        if( sProtocolVersion != null ) {
            protocolVersion = sProtocolVersion;
        }
    }

    /**
     * @return the protocol version of the last read stream, or null
     */
    public static String getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Set whether the server speaks a protocol newer than 2.1.
     *
     * @param isNew true for a newer protocol
     */
    public static void setNewProtocol( boolean isNew ) {
        newProtocol = isNew;
    }

    /**
     * Log a debug message if debugging is enabled.
     *
     * @param msg the message, null is logged as "null"
     */
    public static void debug( String msg ) {
        PrintStream stream = logStream;
        if( debug && stream != null ) {
            stream.println( "[Viewer,DEBUG] " + msg );
        }
    }

    /**
     * Log an error message.
     *
     * @param msg the message, null is logged as "null"
     */
    public static void error( String msg ) {
        PrintStream stream = logStream;
        if( stream != null ) {
            stream.println( "[Viewer,ERROR] " + msg );
        }
    }

    /**
     * Returns the id of the running operating system: {@link #LINUX} (also for all unknown systems), {@link #WINDOWS}
     * or {@link #MAC}.
     *
     * @return the operating system id
     */
    public static int getOperatingSystem() {
        String name = System.getProperty( "os.name", "" );
        if( name.startsWith( "Win" ) ) {
            return WINDOWS;
        }
        if( name.startsWith( "Mac" ) ) {
            return MAC;
        }
        return LINUX;
    }

    /**
     * Looks for an installed font that can display all characters of the text. Found fonts are tried first on later
     * calls.
     *
     * @param text the characters to display
     * @return a font of size 1 or null if no installed font can display the text
     */
    public static Font getFontFor( String text ) {
        for( Font font : FALLBACK_FONTS ) {
            if( font.canDisplayUpTo( text ) < 0 ) {
                return font;
            }
        }
        String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for( String family : families ) {
            Font font = new Font( family, Font.PLAIN, 1 );
            if( font.canDisplayUpTo( text ) < 0 ) {
                FALLBACK_FONTS.add( font );
                return font;
            }
        }
        return null;
    }

    /**
     * Returns the embedded font with the given id. The fonts are cached in the list at index id - 1; a cached font is
     * loaded again from the report data if it holds fewer characters than required, because the embedded subset of a
     * font grows while the report is rendered.
     *
     * @param fonts the cache of the loaded fonts as {@link FontInfo}, indexed by id - 1
     * @param fontId the 1-based id of the embedded font
     * @param charCount the count of characters the font must hold
     * @param data the report data to load the font from
     * @return the font; a SansSerif font if the report data has no data for the id
     */
    public static Font getFont( ArrayList fonts, int fontId, int charCount, RenderData data ) {
        FontInfo info = null;
        if( fonts.size() >= fontId ) {
            info = (FontInfo)fonts.get( fontId - 1 );
        }
        // the font stream carries the character count in the field that FontLoader reads as ascent
        if( info == null || info.ascent < charCount ) {
            byte[] fontData = data.getFontData( fontId );
            if( fontData == null ) {
                debug( "Problems reading Font " + fontId );
                return new Font( "SansSerif", Font.PLAIN, 150 );
            }
            FontInfo loaded = new FontLoader().loadFont( fontData );
            if( fonts.size() >= fontId ) {
                fonts.set( fontId - 1, loaded );
            } else {
                // fill gaps so the font lands at its index even if a lower id was never requested
                while( fonts.size() < fontId - 1 ) {
                    fonts.add( null );
                }
                fonts.add( loaded );
            }
            info = loaded;
        }
        return info.font;
    }
}
