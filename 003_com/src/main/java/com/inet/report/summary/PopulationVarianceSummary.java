package com.inet.report.summary;

import java.util.ArrayList;

/**
 * After reading a number of values it provides the population variance or
 * population standard deviation of a sequence values, discarding null and
 * non-Number values. <!--
 * 
 * <p>This class is not synchronized.--> Population variance is defined as
 * $\sigma^2$ = 1/n \sum_i (x_i - \bar{x})^2$}.
 */
public class PopulationVarianceSummary
extends Summary {

	private ArrayList<Number> vals;
	private boolean sqrt;
	private double sum;

	public PopulationVarianceSummary(boolean sqrt){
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
		if (n == 0){
			return null;
		}

		// Two passes over stored values: the mean first, then squared deviations from it.
		double avg = sum / n;
		double varSum = 0.0;
		for (int i=0; i < n; i++){
			double delta = vals.get(i).doubleValue() - avg;
			varSum += delta * delta;
		}

		// Divides by n; values 2 and 4 give variance 1.0 and deviation 1.0.
		return sqrt ? Double.valueOf(Math.sqrt(varSum/n)) : Double.valueOf(varSum/n);
	}

	@Override
	void reset(){
		sum = 0.0;
		vals.clear();
	}

	@Override
	Object getEmptyValue() {
		return Long.valueOf(0L);
	}

}
