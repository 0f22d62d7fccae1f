/*
 * Computes the median of the accumulated Number values and ignores other values. The list is kept
 * sorted by the comparator on each insertion, so getResult never sorts. An empty list yields null,
 * an odd size returns the middle element unchanged, and an even size returns the mean of the two
 * middle values as a double.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InsertionMedianAggregator extends Aggregator {
    private List<Number> numbers = new ArrayList<Number>();
    private Comparator comparator;

    
    public InsertionMedianAggregator(Comparator comparator){
    	this.comparator = comparator;
    }

    @SuppressWarnings("unchecked")
	@Override
    void accumulate(Object value, Object groupValue){
    	
        if (value instanceof Number){
        	
        	// When the value is absent, binarySearch returns -(insertion point) - 1. Converting
        	// that back turns -2 into index 1, so 4 goes into [2,5] as [2,4,5].
        	int index = Collections.binarySearch(numbers, value, comparator);
        	
        	if (index < 0)
        		index = -index - 1;
        	
        	numbers.add(index, (Number) value);
           
        }
    }

    Number median(){

        int size = numbers.size();

        switch (size) {
        case 0:
        	return null;
            
        case 1:
        	return numbers.get(0);
        	
        default:
        	if ((size & 1) == 0){
        		double val1 = (numbers.get(size/2)).doubleValue();
        		double val2 = (numbers.get(size/2 -1)).doubleValue();
        		
        		return (val1 + val2)/2;
        	}else{
        		return numbers.get(size/2);
        	}
            
        }
    }

    @Override
    void reset(){
        numbers.clear();
    }
    
    @Override
    Object getResult(){
        return median();
    }

}
