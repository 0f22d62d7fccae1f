/*
 * Stands in an expression tree for an evaluation-time code. It carries no value: eval gives
 * FormulaValue.EMPTY, the value type is 0, SQL output is empty, and optimizing returns the node
 * itself. Its only data is the code, exposed through getEvaluateTime.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.FormulaField;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;

import java.io.Serializable;

final class EvaluateTimeMarker implements Expression, Serializable {
	final int evaluateTime;

	public EvaluateTimeMarker( int _evaluateTime ) {
		evaluateTime = _evaluateTime;
	}

	public final Object eval( FormulaEngine engine ) throws ReportException {
		return FormulaValue.EMPTY;
	}

	public final int getValueType( FormulaEngine engine ) throws ReportException {
		return 0;
	}

	public final void checkContext( FormulaEngine engine, int contextType ) throws ReportException {
		// do nothing
	}

	public final int getEvaluateTime( FormulaEngine engine ) throws ReportException {
		return evaluateTime;
	}

	public final Expression optimize( FormulaEngine engine ) throws ReportException {
		return this;
	}

	public final String toSql( FormulaEngine engine, Database database, boolean prettyPrint, boolean optimizedOnly ) throws ReportException {
		return "";
	}

	public final String toString() {
		// Codes 0, 1 and 2 print as the matching function call. Any other code prints as
		// "illegal(n)", e.g. 5 gives "illegal(5)".
		switch( evaluateTime ) {
			case 0:
				return "BeforeReadingRecords()";
			case 1:
				return "WhileReadingRecords()";
			case 2:
				return "WhilePrintingRecords()";
			default:
				return "illegal(" + evaluateTime + ")";
		}
	}

	public final void setReferencing( FormulaEngine engine, FormulaField item, ReportContext context ) {
		// do nothing
	}
}
