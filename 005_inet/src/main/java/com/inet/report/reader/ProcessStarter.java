package com.inet.report.reader;

import java.io.IOException;

/**
 * Abstraction for creating the reader process, so a different way of launching it can be supplied.
 */
public interface ProcessStarter {

    /**
     * Starts and return a new process for the specified executable.
     *
     * @param configPath
     *            the path of the executable to start
     * @return the created process
     * @throws IOException
     *             If the process cannot be started
     */
    Process startProcess( String configPath ) throws IOException;
}
