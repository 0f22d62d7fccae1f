package com.inet.report.summary;

/**
 * The weighted average function for summary fields. A row gets accumulated if its value and weight are {@link Number}s.
 *
 */
public class WeightedAverageFunction extends SummaryFunction {

	/**
	 * Row values are multiplied by their weights and summed, then divided by the total weight.
	 * Example: values 2 and 4 with weights 1 and 3 give (2 + 12) / 4 = 3.5.
	 */
	private double sum = 0;
	private int count = 0;
	private double weight = 0;

	/**
	 * @inheritDoc
	 */
	@Override
	void accumulate( Object value, Object weightObject ) {
		if ( value instanceof Number && weightObject instanceof Number ) {
			double val = ((Number) value).doubleValue();
			double w = ((Number) weightObject).doubleValue();
			this.sum += (val*w);
			this.weight+=w;
			count++;
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	Object computeResult() {
		// No numeric pairs gives 0.0; pairs whose weights add up to 0 give null.
		if (count == 0) {
			return Double.valueOf( 0 );
		} else if(weight == 0){
			return null;
		}
		
		return Double.valueOf( sum / (double)weight );
	}

	/**
	 * @inheritDoc
	 */
	@Override
	void reset() {
		this.count = 0;
		sum = weight = 0;
	}

	@Override
	Object getEmptyResult() {
		return Long.valueOf( 0 );
	}
}
