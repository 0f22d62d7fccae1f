/*
 * Sums Number values exactly in a FormulaNumber and reports either the sum divided by the count or
 * the sum carrying the count, as chosen by the constructor flag; values that are not Numbers are
 * ignored and reset clears both sum and count.
 */
package com.inet.report.summary;

import com.inet.report.BaseUtils;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.DefaultNode;
import com.inet.report.formula.number.FormulaNumber;

/**
 * This class calculates an exact sum or average value
 * 
 */
public class ExactNumberFunction extends SummaryFunction {

	private int count = 0;
	private FormulaNumber numberSum;
	private final boolean asAverage;

	public ExactNumberFunction( boolean asAverage ) {
		this.asAverage = asAverage;
	}

	@Override
	void accumulate( Object value, Object value2 ) {
		if ( value instanceof Number ) {
			// The first value seeds the sum, through copy() for a FormulaNumber and wrapNumber
			// otherwise; each later value is added to it.
			if ( this.numberSum == null ) {
				if ( value instanceof FormulaNumber ) {
					this.numberSum = ((FormulaNumber) value).copy();
				} else {
					this.numberSum = FormulaNumber.wrapNumber( (Number) value );
				}
			} else {
				this.numberSum = this.numberSum.add( (Number) value );
			}
			count++;
		}
	}

	@Override
	Object computeResult() {
		try {
			// No number since the last reset gives null; a FormulaException from divide or
			// withCount is logged and also gives null.
			if ( count == 0 ) {
				return null;
			}
			if ( asAverage ) {
				return this.numberSum.divide( Integer.valueOf( count ) );
			}
			return this.numberSum.withCount( count );
		} catch ( FormulaException e ) {
			BaseUtils.printStackTrace( e );
			return null;
		}
	}

	@Override
	void reset() {
		this.count = 0;
		this.numberSum = null;
	}

	@Override
	Object getEmptyResult() {
		return DefaultNode.ZERO_DECIMAL;
	}
}
