/*
 * Finds the value with the nth highest frequency. accumulate counts occurrences of each non-null
 * value in a TreeMap keyed by the comparator, and getResult sorts the entries by ascending count
 * and picks the entry n places from the end.
 */
package com.inet.report.summary;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class FrequencyRankSummary
extends Summary {
	
	private Comparator comparator;
	private TreeMap<Object,Integer> m;
	private int n;
	
	public FrequencyRankSummary(int n, Comparator cmp){
		if (n < 1){
			throw new IllegalArgumentException("param 'nth' must be >= 1");
		}
		this.n = n;
		comparator = cmp;
		m = new TreeMap<Object,Integer>(cmp);
	}

	/** {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("unchecked")
    void accumulate(Object val, Object context){
		if (val == null){
			return;
		}
		Object o = m.get(val);
		int count = o == null ? 0 : ((Integer)o).intValue();
		m.put(val, Integer.valueOf(count+1));
	}

	/** {@inheritDoc}
	 */
	@Override
	Object getResult(){
		Map.Entry<Object,Integer>[] sorted;
		final int mSize = m.size();
		// Fewer distinct values than n means no nth rank exists, so the result is null.
		if (mSize < n){
			return null;
		}
		sorted = m.entrySet().toArray( new Map.Entry[mSize] );
		// Ties in count are broken by reverse key order, so among equally frequent values the
		// smallest key sorts last. Example: counts a=2, b=2 and c=1 sort as c, b, a; n=1 returns a
		// and n=2 returns b.
		Arrays.sort(sorted, new Comparator<Map.Entry<Object,Integer>>(){
			public int compare(Map.Entry<Object,Integer> a, Map.Entry<Object,Integer> b){
				int delta = a.getValue().intValue() - b.getValue().intValue();
				return delta != 0 ? delta : comparator.compare(b.getKey(), a.getKey());
			}
		});
		return ((Map.Entry)sorted[mSize-n]).getKey();
	}

	/** {@inheritDoc}
	 */
	@Override
	void reset(){
		m.clear();
	}

}
