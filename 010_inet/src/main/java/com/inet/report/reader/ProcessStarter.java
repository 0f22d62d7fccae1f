package com.inet.report.reader;

import java.io.IOException;

/**
 * Interface for starting a {@link Process}.
 *
 */
public interface ProcessStarter {

    /**
     * Will be called by {@link ProcessReportReader#start()} to get a new
     * {@link Process}.
     *
     * @param commandLine contains the full qualified path to the process file
     *
     * @return a new {@link Process} object
     *
     * @throws IOException if the process cannot be created
     */
    Process startProcess( String commandLine ) throws IOException;

}
