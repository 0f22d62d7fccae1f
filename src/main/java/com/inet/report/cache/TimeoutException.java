package com.inet.report.cache;

import com.inet.report.ReportException;

/**
 * Diese Exception wird bei einem Timeout geworfen
 * 
 */
public class TimeoutException extends ReportException {

	/**
	 * serial id
	 */
	private static final long serialVersionUID = -6451171183247603616L;

	/**
	 * Erzeugt eine TimeoutException.
	 */
    public TimeoutException() {
        // Every instance carries the fixed message "Timeout" and code 2003.
        super( "Timeout", 2003);
    }
}
