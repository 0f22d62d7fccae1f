package com.inet.report.reader;

import java.io.IOException;

/**
 * Base interface for a factory which creates processes
 */
public interface ProcessStarter {

  public Process startProcess( String fileName ) throws IOException;
}
