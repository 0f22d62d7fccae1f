package com.inet.report.summary;

import java.util.ArrayList;

/**
 * After reading a number of values it provides the sample variance or
 * sample standard deviation of a sequence values, discarding null and
 * non-Number values. <!--
 * 
 * <p>This class is not synchronized.--> Sample variance is defined as
 * $\sigma^2$ = 1/(n - 1) \sum_i (x_i - \bar{x})^2$}.
 */
public class SampleVarianceSummary
extends Summary {

	private ArrayList<Number> vals;
	private boolean sqrt;
	private double sum;

	public SampleVarianceSummary(boolean sqrt){
		this.sqrt = sqrt;
		vals = new ArrayList<Number>();
		sum = 0;
	}

	@Override
	void accumulate(Object val, Object context){
            if (val instanceof Number) {
		double d = ((Number)val).doubleValue();
		vals.add((Number)val);
		sum += d;
	    }
	}

	@Override
	Object getResult(){
		int n = vals.size();
		if (n == 0) {
			return null;
		}
		
		// One value would divide by n - 1 = 0, so it is answered directly.
		if (n == 1) {
			// variance(1 value) = 0
			return Double.valueOf(0);
		}

		double avg = sum / n;
		double varSum = 0.0;
		for (int i=0; i < n; i++){
			double delta = vals.get(i).doubleValue() - avg;
			varSum += delta * delta;
		}

		// Divides by n - 1; values 2 and 4 give variance 2.0 and deviation sqrt(2).
		return sqrt ? Double.valueOf(Math.sqrt(varSum/(n-1))) : Double.valueOf(varSum/(n-1));
	}

	@Override
	void reset(){
		sum = 0.0;
		vals.clear();
	}

	@Override
	Object getEmptyValue() {
		// With no rows the empty value is 0, while getResult on no Number values gives null.
		return Long.valueOf(0L);
	}

}
