package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PercentileAggregator extends Aggregator {
	private ArrayList<Number> numbers;
	private int percentile;
	private Comparator comparator;

	/**
	 * 
	 * @param percentile the integral percentile
	 */
	public PercentileAggregator(int percentile, Comparator comparator){
		if (percentile < 0 || percentile > 100){
			throw new IllegalArgumentException("Argument pth must be between 0 and 100");
		}
		
		this.percentile =percentile;
		this.comparator = comparator;
		this.numbers = new ArrayList<Number>();
	}

	@Override
	void accumulate(Object value, Object group){
		if (value instanceof Number){
			numbers.add((Number)value);
		}
	}

	@Override
	Object getResult(){

		if (numbers.isEmpty())
			return null;

		int size = numbers.size();
		double tPth;
		
		// Sorts on every getResult, so repeated calls each pay for the sort.
		Collections.sort(numbers, comparator);
		
		// Each element covers about 100/(n+1) percent; e.g. with n=3 this is 25, so p<=25 gives
		// the first and p>=75 the last.
		double pth = 100.0 / (size +1); // this gives us the percentile value for the lowest elements

		if (percentile <= pth)
			return numbers.get(0); // return the first element

		else if (percentile >= 100.0 - pth) // return the last element
			return numbers.get(size - 1);

		else {
			// The rank is percentile/pth minus 1, zero-based. For n=3 and p=50 this gives 50/25-1
			// = 1, an exact index, so element 1 is returned.
			tPth = (double)(percentile/pth) - 1;

			int i = (int)tPth;

			// A fractional rank averages the two neighbouring elements into a Double; rounding
			// toward zero picks the lower one.
			if (i != tPth){
				if ((i +1) >= size){
					return numbers.get(size-1); // return the last element
				}else{
					// get the mean of the two values
					return (numbers.get(i).doubleValue() + numbers.get(i+1).doubleValue())/2;
				}
			}else{
				return numbers.get(i);		
			}
		}
	}

	@Override
	void reset() {
		this.numbers.clear();
	}

}
