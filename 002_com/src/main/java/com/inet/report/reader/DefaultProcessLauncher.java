package com.inet.report.reader;

import java.io.IOException;

/**
 * A default-implementation of a ProcessLauncher using a ProcessBuilder
 */
public class DefaultProcessLauncher implements ProcessLauncher
{
    @Override
    public Process launch( String executablePath ) throws IOException
    {
        ProcessBuilder pb = new ProcessBuilder( executablePath );
        pb.redirectErrorStream( false );
        return pb.start();
    }
}
