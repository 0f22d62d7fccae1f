/*
 * Returns the nth most frequent non-null value. A TreeMap keyed by the comparator counts
 * occurrences, so comparator-equal values share one count. On every call, getResult copies the
 * entries, sorts them by ascending count and takes the entry nth from the end.
 */
package com.inet.report.summary;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * In the case of a tie, the least will be returned.
 *
 */
public class NthMostFrequentAggregator extends Aggregator {
	private TreeMap<Object, Integer> counts;
    private Comparator comparator;
    private int nth;

    
    public NthMostFrequentAggregator(int nth, Comparator comparator){
    	if (nth < 1){
    		throw new IllegalArgumentException("param 'nth' must be >= 1");
    	}
    	
    	this.nth = nth;
    	this.comparator = comparator;
    	this.counts = new TreeMap<Object, Integer>(comparator);
    }

    @SuppressWarnings("unchecked")
	@Override
    void accumulate(Object value, Object groupValue){
    	if (value == null){
    		return;
    	}
    	
    	Object current = counts.get(value);
    	int count = current == null ? 0 : (Integer) current;
    	counts.put(value, ++count);
    }

    Object getResult(){
    	int size = counts.size();
    	
        if (size < nth)
        	return null;
        
        Map.Entry<Object, Integer>[] set = counts.entrySet().toArray(new Map.Entry[size]);
        
        // Tie-breaker is the reverse ordering of the values; i.e. smallest value wins.
        Arrays.sort(set, new Comparator<Map.Entry<Object, Integer>>(){

			public int compare(Map.Entry<Object, Integer> o1, Map.Entry<Object, Integer> o2) {
				// Equal counts fall back to reverse value order. For example, counts c=2, a=2, b=3
				// with a < c sort as c, a, b, so nth = 2 returns a.
				int diff = (o1.getValue() - o2.getValue()); 
				return diff != 0 ? diff : comparator.compare(o2.getKey(), o1.getKey());
			}
        	
        });

        
        return set[size - nth].getKey();
    }


	@Override
	void reset() {
		this.counts.clear();
	}

}
