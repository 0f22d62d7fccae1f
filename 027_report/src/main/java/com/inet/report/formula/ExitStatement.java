/*
 * Runs the exit statement by setting flags that surrounding evaluation code checks. It marks the
 * formula's root AssignmentExpression as exited and sets the break flag on the engine's last
 * value.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.FormulaField;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;

import java.io.Serializable;

final class ExitStatement implements Expression, Serializable {

	public ExitStatement() {
	}

	public final Object eval( FormulaEngine engine ) {
		// Only a root that is an AssignmentExpression gets the exit flag; other roots are left
		// alone.
		if( engine.formulaTree != null && engine.formulaTree instanceof AssignmentExpression ) {
			( (AssignmentExpression)engine.formulaTree ).setExit( true );
		}
		// A null lastValue means there is no value to carry the break flag, and evaluation fails
		// with a RuntimeException.
		if( engine.lastValue != null ) {
			engine.lastValue.setBreakFlag( true );
		} else {
			throw new RuntimeException( "exit without loop" );
		}
		return null;
	}

	public final int getValueType( FormulaEngine engine ) throws ReportException {
		return 0;
	}

	public final void checkContext( FormulaEngine engine, int contextType ) {
	}

	public final int getEvaluateTime( FormulaEngine engine ) {
		return 0;
	}

	/**
	 * An exit cannot be turned into SQL, so this always throws the error built by FormulaErrors.
	 */
	public final String toSql( FormulaEngine engine, Database database, boolean prettyPrint, boolean optmizedOnly ) throws ReportException {
		throw FormulaErrors.createError();
	}

	public final Expression optimize( FormulaEngine engine ) throws ReportException {
		return this;
	}

	public final void setReferencing( FormulaEngine engine, FormulaField item, ReportContext context ) {
	}
}
