package com.inet.report.reader;

import java.io.IOException;

/**
 * A default implementation of the interface {@link InetProcessBuilder}
 */
public class DefaultProcessBuilder implements InetProcessBuilder {

	/**
	 * Starts the command exactly as given, as a single program path with no arguments.
	 */
	@Override
	public Process start(String process) throws IOException {
		// try to start reportReader
		final ProcessBuilder processBuilder = new ProcessBuilder(process);
        // The error stream stays separate so callers can read it on its own channel.
        processBuilder.redirectErrorStream(false);
		return processBuilder.start();
	}
}
