package com.inet.report.reader;

import java.io.IOException;

/**
 * Abstraction over process creation so the reader process can be launched by other means.
 */
public interface ProcessStarter {

    /**
     * Start the process with the give path
     * 
     * @param path
     *            path of the executable
     * @return the started process for communication. Communication is made by the process streams input, output and
     *         error
     * @throws IOException
     *             if the launch of the process fails
     */
    public Process startProcess( String path ) throws IOException;
}
