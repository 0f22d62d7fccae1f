/*
 * Finds the nth smallest non-null value by keeping, in ascending comparator order, only the nth
 * smallest values seen so far, so the last element holds the answer. The result is null until nth
 * values have arrived.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NthSmallestAggregator extends Aggregator {
	private ArrayList values;
    private Comparator comparator;
    private int nth;

    
    public NthSmallestAggregator(int nth, Comparator comparator){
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
    	
    	int size = values.size();
    	
    	// With nth = 2, accumulating 5, 3, 8, 1 gives [5], then [3,5], then skips 8 at the end of
    	// the full list. Adding 1 gives [1,3,5], and removing index size trims it to [1,3], so the
    	// result is 3.
    	if (index != size || size < nth){
	    	values.add(index, value);
	    	
	    	if (size + 1 > nth){
	    		values.remove(size);
	    	}
    	}
    }


    Object getResult(){
    	int size = values.size();
		
    	return size < nth ? null : values.get(size - 1);
    }


	@Override
	void reset() {
		this.values.clear();
	}

}
