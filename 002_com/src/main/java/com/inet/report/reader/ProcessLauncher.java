package com.inet.report.reader;

import java.io.IOException;

/**
 * A ProcessLauncher is responsible for the creation of a process from an executable file.
 */
public interface ProcessLauncher
{
    /**
     * Starts a new process for the specified executable
     *
     * @param executablePath the path to the executable file
     * @return the started process
     * @throws IOException if the process can not be started
     */
    public Process launch( String executablePath ) throws IOException;
}
