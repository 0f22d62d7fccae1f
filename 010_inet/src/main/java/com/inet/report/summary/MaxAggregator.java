package com.inet.report.summary;

import java.util.Comparator;

/**
 * Tracks the largest non-null value under the comparator and skips nulls; the result stays null
 * until one arrives.
 */
public class MaxAggregator extends Aggregator {
    private Object maxValue;
    private Comparator comparator;

    public MaxAggregator(Comparator comparator){
        this.comparator = comparator;
    }

    @Override
    void accumulate(Object value, Object groupValue){
    	if (value == null){
    		return;
    	}
    	
    	if (maxValue == null){
    		maxValue = value;
    	}else{
	        // Only a strictly greater value replaces the current one, so among equal values the
	        // first seen is kept.
	        if (comparator.compare(maxValue, value) < 0)
	            maxValue = value;
    	}
    }
    
    @Override
    Object getResult(){
        return maxValue;
    }

	@Override
	void reset() {
		this.maxValue = null;
	}

}
