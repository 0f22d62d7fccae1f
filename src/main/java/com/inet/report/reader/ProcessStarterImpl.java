/*
 * Starts the given executable with no arguments and keeps its error stream apart from standard
 * output, so each can be read separately.
 */
package com.inet.report.reader;

import java.io.IOException;

/**
 * Factory which creates processes
 */
public class ProcessStarterImpl implements ProcessStarter {

  @Override
  public Process startProcess( String fileName ) throws IOException {
    ProcessBuilder pb = new ProcessBuilder( fileName );
    pb.redirectErrorStream( false );
    return pb.start();
  }
}
