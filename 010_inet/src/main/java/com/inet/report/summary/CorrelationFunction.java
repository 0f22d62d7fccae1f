package com.inet.report.summary;

import java.util.ArrayList;

/**
 * Calculates the correlation of two values per row.
 */
// The value pairs are stored interleaved in listA: [ a1, b1, a2, b2, a3, b3 ,... ]
public class CorrelationFunction extends SummaryFunction {
	private ArrayList<Number> listA = new ArrayList<Number>();
	private double summer1 = 0.0d;
	private double summer2 = 0.0d;

	/**
	 * @inheritDoc
	 */
	@Override
	void accumulate( Object value1, Object value2 ) {
		// Only rows where both values are numbers count; they are appended as an interleaved pair.
		if ( value1 instanceof Number && value2 instanceof Number ) {
			Number vectorA = (Number) value1;
			Number vectorB = (Number) value2;
			summer1 += vectorA.doubleValue();
			summer2 += vectorB.doubleValue();
			listA.add( vectorA );
			listA.add( vectorB );
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	Object computeResult() {
		if ( listA.isEmpty() ) {
			return null;
		}
		int count = listA.size() / 2;
		double result = 0.0d;
		// Divides by n, not n - 1. Example: pairs (1,2), (2,4), (3,6) give covariance 4/3 and
		// deviations sqrt(2/3) and sqrt(8/3), so the result is 1.0.
		double n = count;
		double sumA = 0.0d;
		double sumSQA = 0.0d;
		double sumSQB = 0.0d;

		double avgA = summer1 / n;
		double avgB = summer2 / n;

		// Correlation
		for ( int i = 0; i < count; i++ ) {
			// extract values from lists
			double a = listA.get( i << 1 ).doubleValue();
			double b = listA.get( ( i << 1 ) + 1 ).doubleValue();

			double varA = a - avgA;
			double varB = b - avgB;
			sumA += varA * varB;
			sumSQA += varA * varA;
			sumSQB += varB * varB;
		}

		double co = sumA / n;
		double factorA = Math.sqrt( sumSQA / n );
		double factorB = Math.sqrt( sumSQB / n );
		// prevent divide by zero
		if ( ( factorA * factorB) == 0 ) {
			// If either value never varies, the result is 1.0.
			result = 1.0d;
		} else {
			result = co / (factorA * factorB);
		}

		return result;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	void reset() {
		summer2 = 0.0d;
		summer1 = 0.0d;
		listA.clear();
	}

	@Override
	Object getEmptyResult() {
		return Long.valueOf( 0 );
	}
}
