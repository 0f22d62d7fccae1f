package com.inet.report.reader;

import java.io.IOException;

/**
 * The {@link ProcessStarter} that is used in normal cases. It creates a new process with an invocation of
 * {@link ProcessBuilder#start()}.
 */
public class DefaultProcessStarter implements ProcessStarter {

    /**
     * {@inheritDoc}
     */
    @Override
    public Process startProcess( final String configPath ) throws IOException {
        // The given path is the whole command, with no arguments; a path containing spaces is not
        // split.
        ProcessBuilder builder = new ProcessBuilder( configPath );
        // stderr stays separate because ProcessReportReader reads it on its own as the error
        // channel.
        builder.redirectErrorStream( false );

        return builder.start();
    }

}
