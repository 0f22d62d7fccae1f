/*
 * Returns the nth most frequent non-null value. valueCounts holds each comparator-distinct value
 * with its count, kept in ascending compareWith order so the most frequent entry sits at the end.
 * Each accumulate finds the value by linear scan, then increments its count or prepends it, and
 * finally calls bubbleUp to restore the order.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Comparator;

public class NthModeAggregator extends Aggregator {
	private ArrayList<ValueCount> valueCounts;
    private Comparator comparator;
    private int nth;

    
    public NthModeAggregator(int nth, Comparator comparator){
    	if (nth < 1){
    		throw new IllegalArgumentException("param 'nth' must be >= 1");
    	}
    	
    	this.nth = nth;
    	this.comparator = comparator;
    	this.valueCounts = new ArrayList<ValueCount>();
    }

    @SuppressWarnings("unchecked")
	@Override
    void accumulate(Object value, Object groupValue){
    	if (value == null){
    		return;
    	}
    	
    	boolean isNew = true;
    	
    	int size = valueCounts.size();
    	
    	for (int i=0; i<size; i++){
    		ValueCount vc = valueCounts.get(i);
    		
    		if (comparator.compare(vc.value, value) == 0){
    			isNew = false;
    			vc.increment();
    			// A count only grows, so its entry can only need to move toward the end. bubbleUp
    			// starts by comparing the entry with its right-hand neighbour and swaps until the
    			// order holds.
    			bubbleUp(i + 1);
    			break;
    		}
    	}
    	
    	if (isNew){
    		// A new entry has count 1, the lowest possible, so it starts at the front and moves
    		// right past count-1 entries that hold larger values.
    		valueCounts.add(0, new ValueCount(value));
    		bubbleUp(1);
    	}
    }
    
    @SuppressWarnings("unchecked")
	private void bubbleUp(int start){
    	for (int i=start; i<valueCounts.size(); i++){
    		ValueCount current = valueCounts.get(i);
    		ValueCount neighbour = valueCounts.get(i - 1);
    		
    		if (neighbour.compareWith(current) <= 0)
    			break;
    		
    		valueCounts.set(i, neighbour);
    		valueCounts.set(i-1, current);
    	}
    }
    
    
    private class ValueCount implements Comparable {
    	
    	private Object value;
    	private int count;
    	
    	ValueCount(Object value){
    		this.value = value;
    		count = 1;
    	}
    	
    	public int compareWith(ValueCount other) {
    		// When counts are equal, entries order by reverse value, so the smaller value sits
    		// nearer the end and wins the tie. For example, with a and b both counted twice and a
    		// < b, a ranks higher.
    		int diff = count - other.count;
    		
    		if (diff != 0)
    			return diff;
    		else
    			return comparator.compare(other.value, this.value); // descending order if counts are equal
			
		}

    	@SuppressWarnings("unchecked")
		public int compareTo(Object other) {
    		return compareWith((ValueCount) other);
    	}
    	
    	void increment(){
    		count++;
    	}
    }
    
    Object getResult(){
    	int size = valueCounts.size();
    	
        // size - nth counts back from the end, so nth = 1 gives the last, most frequent entry.
        return size < nth ? null : valueCounts.get(size - nth).value;
        
    }

	@Override
	void reset() {
		this.valueCounts.clear();
	}

}
