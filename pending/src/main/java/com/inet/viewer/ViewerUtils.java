package com.inet.viewer;

import java.io.PrintStream;

/**
 * Logging of the viewer classes: a log stream and a debug flag that the engine sets from its log settings.
 */
public class ViewerUtils {

    private static volatile boolean     debug;

    /** the stream for log messages; null silences the logging */
    private static volatile PrintStream logStream = System.out;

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
}
