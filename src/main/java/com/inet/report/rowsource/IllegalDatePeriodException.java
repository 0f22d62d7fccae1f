package com.inet.report.rowsource;

/**
 * This RuntimeException is thrown if an illegal date period is used for selecting the data.
 */
public class IllegalDatePeriodException extends IllegalStateException {
	
	/**
	 * Creates a new instance of IllegalDatePeriodException.
	 * 
	 * @param message message for the reason of this exception
	 */
	public IllegalDatePeriodException( String message ) {
		// As an IllegalStateException this is unchecked and needs no throws clause.
		super( message );
	}
}
