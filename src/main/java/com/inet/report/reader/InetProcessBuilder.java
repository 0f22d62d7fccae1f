package com.inet.report.reader;

import java.io.IOException;

/**
 * A wrapper interface for the ProcessBuilder. Tests can mock this interface and simulate the start of processes.
 */
public interface InetProcessBuilder {
	
	/**
	 * Creates a new process for a given command.
	 * 
	 * @param command  the path of the executable process
	 * @return the process
	 * @throws IOException if a process can't be created
	 */
	public Process start(String command) throws IOException;
}
