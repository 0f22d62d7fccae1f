package com.inet.report.formula.debug;

import com.inet.report.FormulaField;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.userfunctions.UserFunction;

import java.io.Serializable;
import java.util.List;

/**
 * The BreakPointProvider is the interface for the collection of breakpoints (debug position), used within the Debugger
 * to real time debug formula execution.
 * At this point only breakpoints for formula lines have been defined.
 */
public interface BreakPointProvider extends Serializable {

    /**
     * Key string for this provider. It differs from the ENGINE_META_KEY values of
     * DebugExecutionCallback and DebugReferences, so the three keys cannot collide.
     */
    static public final String ENGINE_META_KEY = "BreakPointProvider";

    /**
     * Toggles a BreakPoint on a formula and line to on or off.
     *
     * @param formula what formula to change
     * @param linenumber which line number to change the breakpoint
     * @param onOff set breakpoint on or off.
     */
    void toggleBreakPoint( IFormulaData formula, int linenumber, boolean onOff );

    /**
     * Checks if the specified line in the formula has a breakpoint.
     *
     * @param formula the formula to check
     * @param linenumber the number of the line to check.
     * @return true if line is marked as breakpoint.
     */
    boolean isBreakPoint( IFormulaData formula, int linenumber );

    /**
     * Returns if the debugger engine should also break on exception
     * 
     * @return true if debug session should break on exception.
     */
    boolean isBreakOnException();

    /**
     * Set if the debugger engine should break on exception.
     * 
     * @param onOff true to enable break on exception, false to disable break on exception
     */
    void setBreakOnException( boolean onOff );
    
    
    /**
     * Checks if the the specified formula has any breakpoints.
     *
     * @param formula the formula to check
     * @return true if the formula has breakpoints.
     */
    boolean hasBreakPoint( IFormulaData formula );

    /**
     * Returns a List of line numbers where breakpoints are installed.
     *
     * @param formula the formula to query
     * @return a List of line numbers with breakpoints
     */
    List<Integer> getBreakPoints( IFormulaData formula );

    /**
     * Returns a list of the formulas which contain breakpoints
     *
     * @return a list of the formulas with breakpoints
     */
    List<FormulaField> getFormulasWithBreakPoints();
    
    /**
     * Returns a list of the function formulas which contain breakpoints
     *
     * @return a list of the functions with breakpoints
     */
    List<UserFunction> getFunctionsWithBreakPoints();
    
    /**
     * Registers a listener to get informed about changes in the list of breakpoints.
     *
     * @param l the listener
     */
    void addChangeListener( ChangeListener l );

    /**
     * Removes a no longer needed listener.
     *
     * @param l the listener to remove
     */
    void removeChangeListener( ChangeListener l );

    /**
     * Callbacks for the two kinds of state a provider holds: per-line breakpoints and the
     * break-on-exception flag. In breakPointChanged, isNew false means the breakpoint at that line
     * was removed. Listeners are registered through addChangeListener and dropped with
     * removeChangeListener.
     */
    public interface ChangeListener {

        /**
         * Sent when a breakpoint in breakpoint list has been added, removed or changed.
         *
         * @param source the source of the formula or function where the breakpoint was changed
         * @param line the number of the line which changed
         * @param isNew if a new breakpoint was added or one was deleted
         */
        void breakPointChanged( IFormulaData source, int line, boolean isNew );

        
        /**
         * Sent if whether to break on exception or not has been changed.
         *
         * @param value true if a break should happen if the engine runs into error, false if no break should be made.
         */
        void exceptionBreakChanged( boolean value );
        
    }
}
