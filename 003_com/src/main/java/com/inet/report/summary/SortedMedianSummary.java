/*
 * Returns the median of numeric values that are kept in ascending order at all times. Each value
 * is inserted at its binary-search position, so getResult reads the middle without sorting.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The summary's elements are kept sorted on insertion.
 * <p>
 * <b>This class is not synchronized.</b>
 */
public class SortedMedianSummary
extends Summary {

	private Comparator comparator;
	private List<Number> vals;

	public SortedMedianSummary(Comparator c) {
		vals = new ArrayList<Number>();
		comparator = c;
	}

	@Override
	void accumulate(Object val, Object context) {
		if (val instanceof Number) {
			int pos = Collections.binarySearch(vals, val, comparator);
			if (pos < 0) {
				pos = -pos-1;	// insertion point
			}
			vals.add(pos, (Number) val);
		}
	}

	@Override
        Number getResult(){
		int n = vals.size();
		if (n == 0){
			return null;
		} else if (n == 1){
			return vals.get(0);
		} else if ((n & 1)==0){
			// An even count averages the two middle elements into a Double; for example, [2,4,6,9]
			// gives (6+4)/2 = 5.0.
			return Double.valueOf((vals.get(n/2).doubleValue() + vals.get(n/2-1).doubleValue())/2);
		}
		return vals.get(n/2);
	}

	@Override
	void reset(){
		vals.clear();
	}
}
