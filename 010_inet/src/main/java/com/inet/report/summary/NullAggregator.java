/*
 * A single shared instance, created on the first getInstance call, that ignores every accumulated
 * value and always returns null.
 */
package com.inet.report.summary;

public class NullAggregator extends Aggregator {
	
	private static NullAggregator instance;
	
	private NullAggregator(){
		
	}

	public static Aggregator getInstance() {
		if (instance == null){
			instance = new NullAggregator();
		}
		
		return instance;
	}

	@Override
	void accumulate(final Object value, final Object group) {
		
	}

	@Override
	Object getResult() {
		return null;
	}

	@Override
	void reset() {
		
	}

}
