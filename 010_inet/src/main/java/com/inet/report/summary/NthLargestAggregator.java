/*
 * Finds the nth largest non-null value by keeping, in ascending comparator order, only the nth
 * largest values seen so far, so index 0 holds the answer. The result is null until nth values
 * have arrived.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NthLargestAggregator extends Aggregator {
	private ArrayList values;
    private Comparator comparator;
    private int nth;

    
    public NthLargestAggregator(int nth, Comparator comparator){
    	if (nth < 1){
    		throw new IllegalArgumentException("param 'nth' must be >= 1");
    	}
    	
    	this.nth = nth;
    	this.comparator = comparator;
    	this.values = new ArrayList(nth + 1);
    }

    @SuppressWarnings("unchecked")
	@Override
    void accumulate(Object value, Object groupValue){
    	if (value == null){
    		return;
    	}
    	
    	int index = Collections.binarySearch(values, value, comparator);
    	
    	if (index < 0)
    		index = -index - 1;
    	
    	// With nth = 2, accumulating 5, 3, 8 gives [5], then [3,5], then [3,5,8] trimmed to [5,8],
    	// so the result is 5. A full list skips any value that would land at index 0.
    	if (index != 0 || values.size() < nth){
	    	values.add(index, value);
	    	
	    	if (values.size() > nth){
	    		values.remove(0);
	    	}
    	}

    }


    Object getResult(){
        return values.size() < nth ? null : values.get(0);
    }


	@Override
	void reset() {
		this.values.clear();
	}

}
