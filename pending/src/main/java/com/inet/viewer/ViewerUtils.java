package com.inet.viewer;

import java.io.PrintStream;

/**
 * Logging of the viewer classes: a log stream and a debug flag that the engine sets from its log settings.
 */
public class ViewerUtils {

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
}
