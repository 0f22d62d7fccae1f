/*
 * Computes the median of the accumulated Number values and ignores other values. Values are
 * appended unsorted and sorted by the comparator only when the median is requested. An empty list
 * yields null, and an even size yields the mean of the two middle values as a double.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MedianAggregator extends Aggregator {
    private List<Number> numbers = new ArrayList<Number>();
    /**
     * True means values were added since the last sort; median() sorts and then clears the flag,
     * so repeated calls skip re-sorting.
     */
    private boolean sorted = false;
    private Comparator comparator;

    
    public MedianAggregator(Comparator comparator){
    	this.comparator = comparator;
    }

    @Override
    void accumulate(Object value, Object groupValue){
        if (value instanceof Number){
            numbers.add((Number)value);
            sorted = true;
        }
    }

    Number median(){
        if (sorted){
        	 Collections.sort(numbers, comparator);
            sorted = false;
           
        }

        int size = numbers.size();

        switch (size) {
        case 0:
        	return null;
            
        case 1:
        	return numbers.get(0);
        	
        default:
        	// For [1,2,3,4], size 4 averages indexes 2 and 1, giving (3+2)/2 = 2.5.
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
        sorted = false;
        numbers.clear();
    }
    
    @Override
    Object getResult(){
        return median();
    }

}
