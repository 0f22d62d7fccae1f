/*
 * Starts the executable at the given path with no arguments, keeping its error stream separate
 * from its output.
 */
package com.inet.report.reader;

import java.io.IOException;

public class ProcessLauncher implements ProcessStarter {

    /**
     * Constructor
     */
    public ProcessLauncher() {
    }

    @Override
    public Process startProcess( String path ) throws IOException {
        ProcessBuilder builder = new ProcessBuilder( path );
        builder.redirectErrorStream( false );
        return builder.start();
    }

}
