/*
 * Returns the pth percentile of numeric values and sorts the whole list on each getResult call.
 * Ranks are spaced 100/(n+1) apart: p at or below the first step gives the minimum, p at or above
 * the last gives the maximum, and a non-integer rank in between averages two neighbours.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The summary's elements are sorted before deriving the pth percentile. This
 * class <b>is not synchronized</b>.
 * 
 */
public class PercentileSummary
extends Summary {

	private Comparator comparator;
	private ArrayList<Number> vals;
	private int percentile;

	public PercentileSummary(int percentile, Comparator comparator) {
		if (percentile < 0 || percentile > 100) {
			throw new IllegalArgumentException(
					"Argument pth must be between 0 and 100");
		}
		this.percentile = percentile;
		this.comparator = comparator;
		vals = new ArrayList<Number>();
	}

	@Override
	void accumulate(Object val, Object context) {
		if (val instanceof Number){
			vals.add((Number) val);
		}
	}

	@Override
	Object getResult() {
		if (vals.isEmpty()) {
			return null;
		}

		// Actual percentile algorithm begins here
		Object res;
		int n = vals.size();

		Collections.sort(vals, comparator);

		double delta = 100.0 / (n + 1);
		if (percentile <= delta) {
			res = vals.get(0);
		} else {
			if (percentile >= 100.0 - delta) {
				res = vals.get(n - 1);
			} else {
				// Example: n=4 gives delta 20. p=50 gives r = 50/20 - 1 = 1.5, so the result
				// averages elements 1 and 2; p=60 gives r = 2.0 exactly and returns element 2
				// itself.
				double r = percentile / delta - 1;
				int ri = (int) r;
				if (ri == r) {
					res = vals.get(ri);
				} else {
					if (ri + 1 >= n) {
						res = vals.get(n - 1);
					} else {
						res = Double.valueOf(
							(vals.get(ri).doubleValue()
							+ vals.get(ri + 1).doubleValue()
							) / 2.0
						);
					}
				}
			}
		}

		return res;
	}

	@Override
	void reset() {
		vals.clear();
	}
}
