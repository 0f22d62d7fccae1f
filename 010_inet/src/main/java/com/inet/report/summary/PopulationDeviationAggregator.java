/*
 * Computes the population variance of the accumulated Number values, or its square root when
 * constructed with true. Non-numbers are ignored, and an empty set yields null.
 */
package com.inet.report.summary;

import java.util.ArrayList;

public class PopulationDeviationAggregator extends Aggregator {
	private double sum = 0;
	private ArrayList<Number> numbers = new ArrayList<Number>();
	private boolean sqrtResult;

	public PopulationDeviationAggregator(boolean getSqrt){
		this.sqrtResult = getSqrt;
	}

	@Override
	void accumulate(Object value, Object group){
		if (value instanceof Number){
			double number = ((Number)value).doubleValue();
			numbers.add((Number)value);
			sum += number;
		}
	}
	
	@Override
	Object getResult(){
		int size = numbers.size();

		if (size == 0) 
			return null;

		double meanValue = sum / size;
		double variance = 0;

		// Every value is kept because the mean is known only at the end. For [2,4], the mean 3
		// gives squared deviations 1+1, so the variance is 2/2 = 1.
		for (int i=0; i < size; i++){
			Number number = (Number)numbers.get(i);
			double diff = number.doubleValue() - meanValue;
			variance += diff * diff;
		}

		return sqrtResult ? Math.sqrt(variance / size) : variance / size;			
	}

	@Override
	void reset() {
		this.sum = 0;
		this.numbers.clear();
	}

	@Override
	Object getDefaultValue(){
		return 0l;
	}

}
