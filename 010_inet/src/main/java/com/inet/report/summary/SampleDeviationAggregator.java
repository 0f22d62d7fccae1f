/*
 * Computes the sample variance, dividing by count - 1, or its square root when constructed with
 * true. Non-numbers are ignored, and an empty set yields null.
 */
package com.inet.report.summary;

import java.util.ArrayList;

public class SampleDeviationAggregator extends Aggregator {

	private double sum = 0;
	private ArrayList<Number> numbers = new ArrayList<Number>();
	private boolean sqrtResult;

	public SampleDeviationAggregator(boolean getSqrt){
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

		switch (size){
		case 0: return null;
		// A single value returns 0.0 directly, since size - 1 would be zero.
		case 1: return (double)0;
		}

		double meanValue = sum / size;
		double variance = 0;

		for (int i=0; i < size; i++){
			Number number = (Number)numbers.get(i);
			double diff = number.doubleValue() - meanValue;
			variance += diff * diff;
		}

		// For [2,4], the squared deviations from the mean 3 sum to 2, so the variance is 2/1 = 2
		// and the deviation is about 1.414.
		return sqrtResult ? Math.sqrt(variance / (size -1)) : variance / (size -1);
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
