package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Ranks values by frequency in a list that is kept ordered by ascending count.
 */
public class MoveToFrontRankSummary extends Summary {

    private Comparator comparator;
    private ArrayList<RankedValue> ranking;
    private int n;
    
    private class RankedValue implements Comparable<RankedValue> {
    	
    	private Object value;
    	private int count;
    	
    	RankedValue(Object v){
    		value = v;
    		count = 1;
    	}
    	
    	public int compareTo(RankedValue rv){
    		int delta = count - rv.count;
    		// Reverse key order on equal counts matches FrequencyRankSummary, so both variants
    		// agree on ties.
    		return delta != 0 ? delta : comparator.compare(rv.value, value);
    	}
    	
    	void increment(){
    		count++;
    	}
    	
    }


    public MoveToFrontRankSummary(int n, Comparator comparator) {
        if (n < 1) {
            throw new IllegalArgumentException("param 'nth' must be >= 1");
        }
        this.n = n;
        this.comparator = comparator;
        ranking = new ArrayList<RankedValue>();
    }

    /** {@inheritDoc}
     */
    @Override
    void accumulate(Object val, Object context) {
        if (val == null) {
            return;
        }

        // This loop's n shadows the field n; it is just the list size.
        for (int count = 0, n = ranking.size(); count < n; count++) {
            RankedValue rv = ranking.get(count);
            if (comparator.compare(rv.value, val) == 0) {
            	rv.increment();
                bubbleUp(count + 1);
                return;
            }
        }

        // New values have count 1, the lowest possible, so they start at the front and move up
        // only past entries they outrank.
        ranking.add(0, new RankedValue(val));
        bubbleUp(1);
    }
    
    /**
     * Move an element towards the end of the list if its frequency
     * now warrants it
     * 
     * @param pos the position following the element in the list
     */
    private void bubbleUp(int pos){
        // The list stays sorted by ascending count, so one pass of adjacent swaps after an
        // increment restores the order.
        for (int i = pos, n = ranking.size(); i < n; i++){
        	RankedValue a = ranking.get(i), b = ranking.get(i - 1);
            if (b.compareTo(a) > 0){
            	ranking.set(i,b);
            	ranking.set(i-1,a);
            } else {
                return;
            }
        }
    }

    /** {@inheritDoc}
     */
    @Override
    Object getResult() {
    	// Ranking is encoded in the values' ordering itself
        int size = ranking.size();
        return size < n ? (Object) null : ranking.get(size-n).value;
    }

    /** {@inheritDoc}
     */
    @Override
    void reset() {
        ranking.clear();
    }

}
