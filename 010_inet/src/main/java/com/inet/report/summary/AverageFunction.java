package com.inet.report.summary;

/**
 * The Average function for summary fields. The value of a row gets accumulated if it is a {@link Number}.
 *
 */
public class AverageFunction extends SummaryFunction {

	private int count = 0;
	private double sum = 0;

	/**
	 * @inheritDoc
	 */
	@Override
	void accumulate( Object value, Object value2 ) {
		// Non-numbers are skipped and not counted. Example: 2, "x", 4 give 6 / 2 = 3.0.
		if ( value instanceof Number ) {
			this.sum += ((Number) value).doubleValue();
			count++;
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	Object computeResult() {
		// Without any number computeResult gives null, while getEmptyResult gives Long 0.
		return (count == 0) ? null : Double.valueOf( sum / count );
	}

	/**
	 * @inheritDoc
	 */
	@Override
	void reset() {
		this.count = 0;
		this.sum = 0;
	}

	@Override
	Object getEmptyResult() {
		return Long.valueOf( 0 );
	}
}
