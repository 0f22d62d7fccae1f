package com.inet.report.formula;

import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReportException;
import com.inet.report.SummaryField;
import com.inet.report.formula.ast.AstFactory;
import com.inet.report.formula.ast.ForLoopNode;
import com.inet.report.formula.ast.SummaryNode;
import com.inet.report.formula.userfunctions.UserFunction;

import java.io.Serializable;
import java.util.Map;

/**
 * Execution context needed for the evaluation of a previously parsed formula.
 */
public interface EvalContext extends FormulaReportData, Serializable {

    /**
     * Get visible variables for current scope.
     *
     * @return the visible variables for the current scope
     */
    ReferenceStore getVariableScopes();

    /**
     * Create a field that summaries an sub formula value.
     *
     * @param formula
     *            the summaries value
     * @param position
     *            the position in the source file
     * @return the field
     * @throws ReportException
     *             an error occurs
     */
    SummaryField createSummary( SummaryNode formula, SourcePosition position ) throws ReportException;

    /**
     * Is basic syntax enabled.
     *
     * @return true if basic syntax should be used
     */
    boolean isBasicSyntax();

    /**
     * Return a formula field that uses the current formula.
     *
     * @return the formula field
     */
    FormulaField getFormulaField();

    /**
     * If the parsing is done in a function this method will return this function.
     *
     * @return the function or null
     */
    UserFunction getCurrentUserFunction();

    /**
     * Get the root element of the formula.
     *
     * @return the element
     */
    ForLoopNode getRootNode();

    /**
     * Set the root element of the formula.
     *
     * @param root
     *            the new root
     */
    void setRootNode( ForLoopNode root );

    /**
     * Get top level callable with all formulas of a report field inside.
     *
     * @return the callable
     */
    Evaluable getRootEvaluable();

    /**
     * Set the root evaluable.
     */
    void setRootEvaluable( Evaluable evaluable );

    /**
     * Get the current process field.
     *
     * @return the current field that is processed
     */
    Field getCurrentField();

    /**
     * Get the current attribute for the attribute method.
     *
     * @return the attribute
     */
    Object getDefaultAttribute();

    /**
     * Get the factory for creating newly allocated AST elements.
     *
     * @return the factory
     */
    AstFactory getAstAttributes();

    /**
     * The system is running in debug mode.
     *
     * @return <code>true</code> if the system is in debug mode
     */
    boolean isDebug();

    /**
     * Is optimization allowed at the current position in the syntax tree.
     *
     * @return true if optimization allowed
     */
    boolean isOptimizeAllowed( IFormulaData opData );

    /**
     * A call to a full qualified function or method is performed.
     *
     * @param toCall
     *            the method to call
     * @param position
     *            the source code position of the call in the formula
     * @param argumentCount
     *            the number of arguments for the call
     * @param subContext
     *            the context of the call
     * @return the return value of the function; or null
     * @throws ReportException
     *             exceptions are send back as is
     */
    Object handleCall( Evaluable toCall, SourcePosition position, int argumentCount, EvalContext subContext )
                    throws ReportException;

    /**
     * A exception was raised during the execution of a function or method.
     *
     * @param target
     *            the call that was performed, back of the stack
     * @param position
     *            the source code position of the call in the formula
     * @param argumentCount
     *            the number of arguments for the call
     * @param subContext
     *            the context of the call
     * @param toCall
     *            the exception that was raised
     */
    void handleException( Evaluable target, SourcePosition position, int argumentCount, EvalContext subContext,
            Throwable toCall ) throws ReportException;

    /**
     * Set the null behavior for fields on the stack of the optimizer.
     *
     * @param nullBehavior
     *            the behavior
     */
    void setNullBehavior2( int nullBehavior );

    /**
     * Enter a sub syntax tree node. It is the responsibility of the calling method to ask
     * {@link EvalContext#isCancelled()} and skip the evaluation.
     *
     * @param position
     *            the position to enter
     * @throws FormulaException
     *             due to new nullbehavior
     */
    void enterPosition( SourcePosition position ) throws FormulaException;

    /**
     * Sets the error behavior of the optimizer.
     *
     * @param errorBehavior
     *            the new error behavior
     */
    void setErrorBehavior( int errorBehavior );

    /**
     * Enter a sub syntax tree node.
     *
     * @see #enterPosition(SourcePosition)
     * @param con
     *            the flag if it should be checked
     * @param position
     *            the position to enter
     * @throws FormulaException
     *             due to new nullbehavior
     */
    void enterPositionChecked( boolean con, SourcePosition position ) throws FormulaException;

    /**
     * Get the result value of a formula execution.
     *
     * @param resetAfter
     *            true to reset of the result must only be read once on the stack
     * @return the result value or null if nothing is set
     */
    Object getResult( boolean resetAfter );

    /**
     * Set the result value of this optimization context.
     *
     * @param value
     *            the new value for the next element
     */
    void setResult( Object value );

    /**
     * Test for run on database or local data.
     *
     * @return true if produced to run on a database
     */
    boolean isOptimized();

    /**
     * Get the current null handling.
     *
     * @return the behavior
     */
    int getNullBehavior();

    /**
     * Get all known local variables for the current scope.
     *
     * @return the variables for the current (sub) formula context
     */
    VariableMap getLocalVariables();

    /**
     * Get the number of formulas that are nested.
     *
     * @return the depth
     */
    int getRecursionDepth();

    /**
     * Reset the stack of set variables.
     */
    void clearLocalVariables();

    /**
     * Is the current analysis inside a function definition.
     *
     * @return <code>true</code> if inside a user function
     */
    boolean isInFunction();

    /**
     * Get a call to the field.
     * 
     * @param field
     *            the field to evaluate
     * @return the call
     * @throws ReportException
     *             if the field can't be evaluated
     */
    Evaluable getFieldEvaluable( FormulaField field ) throws ReportException;

    /**
     * Is true if the current formula is a constant formula.
     *
     * @return <code>true</code> if the formula is a constant formula, <code>false</code> otherwise
     */
    boolean isConstant();

    /**
     * Should any evaluation of the tree be stopped.
     *
     * @return <code>true</code> if the evaluation should be stopped, otherwise <code>false</code>
     */
    boolean isCancelled();

    /**
     * Gets the program of the formula.
     *
     * @return the formula text
     */
    String getFormulaString();

    /**
     * Is this the parsing process.
     *
     * @return true if we are parsing
     */
    boolean isParsing();

    /**
     * Gets a reference holder.
     *
     * @return a reference, or null if not
     */
    ReferenceHolder getReferenceHolder();

    /**
     * Gets the attributes of this context.
     *
     * @return the attributes
     */
    Map<Class<?>, Object> getAttributes();

    /**
     * A filter for fields. Can be null.
     *
     * @return the filter
     */
    FieldFilter getFieldFilter();

    /**
     * Check if the formula is aborted during the optimization.
     *
     * @return <code>true</code> if this operation should be aborted.
     */
    boolean isAborted();

    /**
     * Mark the context whether the next evaluation is repeated.
     *
     * @param nextEvalutationIsRepeated
     *            true if a instance of this context is evaluated more then once
     */
    void setEvaluating( boolean nextEvalutationIsRepeated );

}
