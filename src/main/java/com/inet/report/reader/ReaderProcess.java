/*
 * Lifecycle of an external report reader: start it, convert report files to bytes, stop it, and
 * query whether it is running.
 */
package com.inet.report.reader;

import com.inet.report.ReportException;

import java.io.File;
import java.io.IOException;

/**
 * The interface for communication with Reportreader.
 */
public interface ReaderProcess {

  void start() throws IOException;

  void stop();

  boolean isRunning();

  byte[] convert( File reportFile ) throws ReportException;
}
