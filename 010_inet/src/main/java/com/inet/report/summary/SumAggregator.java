/*
 * Sums Number values as doubles; the result is null when no number has been seen, while
 * getDefaultValue supplies 0L.
 */
package com.inet.report.summary;

/**
 * returns a Double value
 *
 */
public class SumAggregator extends Aggregator {
	/**
	 * NEGATIVE_INFINITY marks that no number has arrived yet, and the first number resets it to 0.
	 */
	private double sum = Double.NEGATIVE_INFINITY;

	@Override
	void accumulate(Object value, Object group) {
		if (value instanceof Number){
			if (sum == Double.NEGATIVE_INFINITY)
				sum = 0;
			
			sum += ((Number)value).doubleValue();
		}
	}

	@Override
	Object getResult() {
		return sum == Double.NEGATIVE_INFINITY ? null : sum;
	}

	@Override
	void reset() {
		this.sum = Double.NEGATIVE_INFINITY;
	}

	@Override
    Object getDefaultValue(){
        return 0L;
    }
}
