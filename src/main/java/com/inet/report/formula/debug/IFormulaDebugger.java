/*
 * Declares the callbacks a formula evaluation can make: startEval, handleCall and handleException
 * for each evaluated function at a position and row, onDone with the result, plus two queries that
 * allow or block optimizing and local variable setup.
 */
package com.inet.report.formula.debug;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.Position;

public interface IFormulaDebugger
{
    /**
     * Shared sentinel object that no other value equals, so it can be compared by identity.
     */
    public final static Object RETURN_NULL = new Object();

    Object handleCall( Evaluable function, Position location, int row, IFormulaRunner runner );

    void handleException( Evaluable function, Position location, int row, IFormulaRunner runner, Throwable t ) throws ReportException;

    void startEval( IFormulaData formulaContainer, IFormulaRunner runner );

    Object onDone( Object returnValue, IFormulaData formulaContainer, IFormulaRunner runner );

    boolean isOptimizeAllowed( IFormulaData formulaContainer );

    boolean isInitLocalVariablesAllowed();

}
