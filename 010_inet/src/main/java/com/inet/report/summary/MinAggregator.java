package com.inet.report.summary;

import java.util.Comparator;

/**
 * Tracks the smallest non-null value under the comparator and skips nulls; the result stays null
 * until one arrives.
 */
public class MinAggregator extends Aggregator {
    private Object minValue;
    private Comparator comparator;

    public MinAggregator(Comparator comparator){
        this.comparator = comparator;
    }

    @Override
    void accumulate(Object value, Object groupValue){
    	if (value == null){
    		return;
    	}
    	
    	if (minValue == null){
    		minValue = value;
    	}else{
	        // Only a strictly smaller value replaces the current one, so among equal values the
	        // first seen is kept.
	        if (comparator.compare(minValue, value) > 0)
	            minValue = value;
    	}
    }
    
    @Override
    Object getResult(){
        return minValue;
    }

	@Override
	void reset() {
		this.minValue = null;
	}

}
