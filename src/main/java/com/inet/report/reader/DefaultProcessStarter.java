package com.inet.report.reader;

import java.io.IOException;

/**
 * Default implementation of a {@link ProcessStarter}.
 *
 * @see ProcessStarter
 *
 */
public class DefaultProcessStarter implements ProcessStarter {

    /**
     * {@inheritDoc} This implementation uses {@link ProcessBuilder} for process
     * creation. The given string is used as the command; the error stream is
     * not redirected.
     *
     * @see ProcessStarter
     */
    @Override
    public Process startProcess( String commandLine ) throws IOException {
        // The whole command line is one argument, so it is not split at spaces into a program and
        // its arguments.
        ProcessBuilder procBuilder = new ProcessBuilder( commandLine );
        procBuilder.redirectErrorStream( false );
        return procBuilder.start();
    }
}
