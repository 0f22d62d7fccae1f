/*
 * Keeps the first value accumulated since creation or the last reset, and reset clears it.
 */
package com.inet.report.summary;

public class FirstAggregator extends Aggregator {

	private Object firstValue = null;
	/**
	 * This flag records that something has arrived, so a null first value still blocks later
	 * values.
	 */
	private boolean hasValue = false;
	
	@Override
	void accumulate(Object value, Object group) {
		if (!hasValue){
			firstValue = value;
			hasValue = true;
		}
	}

	@Override
	Object getResult() {
		return firstValue;
	}

	@Override
	void reset() {
		firstValue = null;
		hasValue = false;
	}

}
