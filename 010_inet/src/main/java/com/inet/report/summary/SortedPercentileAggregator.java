package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SortedPercentileAggregator extends Aggregator {
	private ArrayList<Number> numbers;
	private int percentile;
	private Comparator comparator;
	
	/**
	 * 
	 * @param percentile the integral percentile
	 */
	public SortedPercentileAggregator(int percentile, Comparator comparator){
		if (percentile < 0 || percentile > 100){
			throw new IllegalArgumentException("Argument pth must be between 0 and 100");
		}
		
		this.percentile =percentile;
		this.comparator = comparator;
		this.numbers = new ArrayList<Number>();
	}

	@SuppressWarnings("unchecked")
	@Override
	void accumulate(Object value, Object groupValue){
		if (value instanceof Number){
			//use insertion sort method
			int index = Collections.binarySearch(numbers, value, comparator);

			if (index < 0)
				index = -index - 1;
			
			numbers.add(index, (Number) value);
		}
	}

	@Override
	Object getResult(){

		if (numbers.isEmpty())
			return null;
		
		int size = numbers.size();
		double tPth;
		// Same bands as in PercentileAggregator: each element covers 100/(n+1) percent. For n=4
		// this is 20, so p<=20 gives the first and p>=80 the last.
		double pth = 100.0 / (size +1); // this gives us the percentile value for the lowest elements

		if (percentile <= pth)
			return numbers.get(0); // return the first element

		else if (percentile >= 100.0 - pth) // return the last element
			return numbers.get(size - 1);

			else {
				// The rank is percentile/pth minus 1; for n=4 and p=50 it is 1.5, so elements 1
				// and 2 are averaged.
				tPth = (double)(percentile/pth) - 1;
				
				int i = (int)tPth;
				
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
