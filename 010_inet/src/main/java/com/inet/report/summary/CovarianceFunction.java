package com.inet.report.summary;

import java.util.ArrayList;

/**
 * Calculates the covariance of two values per row.
 */
// The value pairs are stored interleaved in listA: [ a1, b1, a2, b2, a3, b3 ,... ]
public class CovarianceFunction extends SummaryFunction {
	private ArrayList<Number> listA = new ArrayList<Number>();
	private double summer1 = 0.0d;
	private double summer2 = 0.0d;

	/**
	 * @inheritDoc
	 */
	@Override
	void accumulate( Object value1, Object value2 ) {
		// Only pairs where both values are numbers count, stored interleaved.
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
		double n = count;
		double sumA = 0.0d;
		double avgA = summer1 / n;
		double avgB = summer2 / n;

		// Covariance
		for ( int i = 0; i < count; i++ ) {
			// extract values from lists
			double a = listA.get( i << 1 ).doubleValue();
			double b = listA.get( ( i << 1 ) + 1 ).doubleValue();

			sumA += (a - avgA) * (b - avgB);
		}

		// Population covariance, divided by n. Example: pairs (1,2), (2,4), (3,6) give 4 / 3 ≈
		// 1.333.
		return Double.valueOf( sumA / n );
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
