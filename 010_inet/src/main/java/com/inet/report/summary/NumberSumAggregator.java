package com.inet.report.summary;

import com.inet.report.formula.ast.DefaultNode;
import com.inet.report.formula.number.FormulaNumber;

public class NumberSumAggregator extends Aggregator {
	private FormulaNumber total;
	
	private final boolean useCopy; // copy the first FormulaNumber value instead of wrapping it

	
	public NumberSumAggregator(boolean reUseObject){
		// The flag is named for reusing the object but is stored as useCopy; when true it
		// copies the first value.
		this.useCopy = reUseObject;
	}
	
	@Override
	void accumulate(Object value, Object group) {
		if (value instanceof Number){
			if (total == null){
				if (useCopy){
					if (value instanceof FormulaNumber){
						// Copying keeps later operations from changing the caller's first
						// FormulaNumber.
						total = ((FormulaNumber)value).copy(); 
					}else{
						total = FormulaNumber.wrapNumber((Number) value);
					}
				}else{
					total = FormulaNumber.wrapNumber((Number) value);

				}
					
			}else{
				if (useCopy){
					// In this mode the later values are added to the copied total.
					total = total.add((Number) value);
				}else{
					total = total.add((Number) value);
				}
			}
		}
	}

	@Override
	Object getResult() {
		return total;
	}

	@Override
	void reset() {
		total = null;
	}

	@Override
	Object getDefaultValue() {
		return DefaultNode.defaultValue;
	}

}
