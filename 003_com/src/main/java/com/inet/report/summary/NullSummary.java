/*
 * A shared summary that ignores all input and always yields null; Summary.create returns it for
 * out-of-range parameters, and getInstance creates it on the first call.
 */
package com.inet.report.summary;

/**
 * A dummy summary used for replacing invalid summaries.
 */
public class NullSummary extends Summary {

	private NullSummary() {
	}

	private static NullSummary instance;

	public static Summary getInstance(){
		if (instance == null) {
			instance = new NullSummary();
		}
		return instance;
	}

	@Override
	void accumulate(Object arg0, Object arg1) {
	}

	@Override
	Object getResult() {
		return null;
	}

	@Override
	void reset() {
	}

}
