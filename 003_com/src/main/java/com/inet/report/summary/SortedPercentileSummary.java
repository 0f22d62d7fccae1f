/*
 * Returns the pth percentile of numeric values that are kept in ascending order by binary-search
 * insertion in accumulate, so getResult needs no sort. Ranks are spaced 100/(n+1) apart, with the
 * minimum and maximum returned at either end.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The summary's elements are kept sorted on insertion.
 * <p>
 * This class <b>is not synchronized</b>.
 * 
 */
public class SortedPercentileSummary
extends Summary {

	private Comparator comparator;
	private ArrayList<Number> vals;
	private int percentile;

	public SortedPercentileSummary(int p, Comparator c) {
		if (p < 0 || p > 100) {
			throw new IllegalArgumentException(
					"Argument pth must be between 0 and 100");
		}
		percentile = p;
		comparator = c;
		vals = new ArrayList<Number>();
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
	Object getResult(){

		if (vals.isEmpty()) {
			return null;
		}

		// Actual percentile algorithm begins here
		Object result;
		int n = vals.size();

		// delta is the spacing of ranks; for example, n=9 gives delta 10, so p<=10 returns the
		// minimum and p>=90 returns the maximum.
		double delta = 100.0 / (n + 1);
		if (percentile <= delta) {
			result = vals.get(0);
		} else {
			if (percentile >= 100.0 - delta) {
				result = vals.get(n - 1);
			} else {
				// r is the zero-based rank: p=35 with n=9 gives r = 2.5, which averages elements 2
				// and 3. The ri+1 >= n guard keeps the upper neighbour inside the list.
				double r = percentile / delta - 1;
				int ri = (int) r;
				if (ri == r) {
					result = vals.get(ri);
				} else {
					if (ri + 1 >= n) {
						result = vals.get(n - 1);
					} else {
						result = Double.valueOf(
							(vals.get(ri).doubleValue()
							+ vals.get(ri + 1).doubleValue()
							) / 2.0
						);
					}
				}
			}
		}

		return result;
	}

	@Override
	void reset(){
		vals.clear();
	}
}
