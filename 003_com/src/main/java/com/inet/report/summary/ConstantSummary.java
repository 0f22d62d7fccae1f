package com.inet.report.summary;

/**
 * A {@link Summary} that returns some constant value
 * regardless of the data being read.
 */
public class ConstantSummary
extends Summary {

	private final Double constant;

	public ConstantSummary(int double_value) {
		// Only whole numbers can be given, stored as a Double.
		constant = Double.valueOf(double_value);
	}

	@Override
	void accumulate(Object arg0, Object arg1) {
	}

	@Override
	Object getResult(){
		return constant;
	}

	@Override
	void reset(){
	}

}
