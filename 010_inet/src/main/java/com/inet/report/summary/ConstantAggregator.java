/*
 * Reports the constructor's int as a Double and ignores every accumulated value; accumulate and
 * reset do nothing.
 */
package com.inet.report.summary;

public class ConstantAggregator extends Aggregator {
	private final Double constant;

	public ConstantAggregator(int constant){
		this.constant = (double)constant;
	}

	@Override
	void accumulate(Object value, Object group) {}

	@Override
	Object getResult() {
		return this.constant;
	}

	@Override
	void reset() {}

}
