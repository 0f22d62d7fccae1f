/*
 * Counts the non-null values passed to accumulate since the last reset and reports that count as
 * an Integer; its empty result is a Long zero.
 */
package com.inet.report.summary;

/**
 * The counter function for summary fields.
 *
 */
public class CountFunction extends SummaryFunction {

	private int counter = 0;

	/**
	 * @inheritDoc
	 */
	@Override
	void accumulate( Object value, Object value2 ) {
		if ( value != null ) {
			counter++;
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	Object computeResult() {
		return Integer.valueOf( counter );
	}

	/**
	 * @inheritDoc
	 */
	@Override
	void reset() {
		this.counter = 0;
	}
	
	@Override
	Object getEmptyResult() {
		return Long.valueOf( 0 );
	}
}
