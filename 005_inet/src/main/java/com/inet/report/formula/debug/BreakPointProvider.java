package com.inet.report.formula.debug;

import com.inet.report.formula.FormulaRuntimeException;

import java.io.Serializable;

/**
 * Provide break points according to formula text lines
 *
 *
 */
public interface BreakPointProvider extends Serializable
{

    /**
     * check if a breakpoint is at the given position in the given formula
     * 
     * @param f formula
     * @param lineNumber position
     * @return true if a breakpoint is here
     */
    public boolean isBreakPointAt( FormulaRuntimeException f, int lineNumber );

    /**
     * Returns <code>true</code> if a breakpoint is set in this formula.
     * 
     * @param f the executed formula.
     * @return <code>true</code> if a breakpoint is set.
     */
    public boolean hasBreakPoint( FormulaRuntimeException f );

    /**
     * Returns <code>true</code> if at least one breakpoint is set.
     * 
     * @return <code>true</code> if at least one breakpoint is set.
     */
    public boolean hasAnyBreakPoint();

    /**
     * Returns <b>true</b> if the debugger shall stop on exceptions.
     * 
     * @return <b>true</b> if the debugger shall stop on exceptions.
     */
    public boolean isBreakOnException();

}
