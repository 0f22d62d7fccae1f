package com.inet.report.reader;

import com.inet.report.ReportException;

import java.io.File;
import java.io.IOException;

/**
 * Interface for the ReportReader.exe wrapper.
 */
public interface ReportReaderWrapper {

	/**
	 * Starts ReportReader.exe
	 * 
	 * @throws IOException if ReportReader.exe cannot be started
	 */
	public void start() throws IOException;
	
	/**
	 * Stops the ReportReader.exe
	 */
	public void stop();
	
	/**
	 * Checks whether the ReportReader.exe is running or not.
	 * 
	 * @return true or false
	 */
	public boolean isRunning();
	
	/**
	 * Converts a file with the ReportReader.exe
	 * 
	 * @param file the file to convert.
	 * @return the DirectData code of the converted file.
	 * @throws ReportException  if an error occurs
	 */
	public byte[] convert(File file) throws ReportException;
	
}
