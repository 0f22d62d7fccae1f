package com.inet.report.logging;

/**
 * Logs in some loggers can inform "observers", so that these can archive the current log files.
 */
public interface LogObserver {
	
	void archiveIfFull();
}
