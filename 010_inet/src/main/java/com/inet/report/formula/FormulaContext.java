package com.inet.report.formula;

import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReportException;
import com.inet.report.SummaryField;
import com.inet.report.formula.ast.AstErrors;
import com.inet.report.formula.ast.AstFormulaBody;
import com.inet.report.formula.ast.FieldRef;
import com.inet.report.formula.userfunctions.UserFunction;

import java.io.Serializable;
import java.util.Map;

/**
 * The context for executing a formula. This is not a public interface and can be changed
 * with any update.<br>
 * This only provide access to information needed after the formula was parsed.<br>
 */
public interface FormulaContext extends FormulaReportContext, Serializable {

    /**
     * Get the current variable scope containers, which hold the variables created
     * while executing the formula.
     *
     * @return the variable map
     */
    public VariableScopeProvider getVariableScopes();

    /**
     * Finds a {@link SummaryField} referenced by another field as specified by an expression.<br>
     *
     * @param fieldRef the specified summary field
     * @param position the position of the summary field in the text to parse, used for error
     * messages and AST elements
     * @return the summary field
     * @throws ReportException if anything goes wrong
     */
    public SummaryField evaluateSummary( FieldRef fieldRef, FormulaPosition position ) throws ReportException;

    /**
     * Check for basic syntax option on parsing. This corresponds with the API of the
     * formula.<br>
     *
     * @return true to allow only the basic syntax, false if special syntax is allowed
     */
    boolean isBasicSyntax();

    /**
     * Get the current running formula field
     *
     * @return the field, this can be null if no field was parsed
     */
    public FormulaField getFormulaField();

    /**
     * Get the data container for an user method or null.
     *
     * @return the data container or null
     */
    public UserFunction getUserFunction();

    /**
     * Get the body container of this formula.
     *
     * @return the body
     */
    public AstFormulaBody getFormulaBody();

    /**
     * Set the body
     *
     * @param body the body,
     */
    public void setFormulaBody( AstFormulaBody body );

    /**
     * Get the current running evaluable.<br>
     * May be null
     *
     * @return the evaluable
     */
    public Evaluable getEvaluable();

    /**
     * Return the currently calculated evaluable.
     *
     * @param eval eval
     */
    public void setEvaluable( Evaluable eval );

    /**
     * Get the current running field.<br>
     * May be null
     *
     * @return the field
     */
    public Field getCurrentField();

    /**
     * Get the default attribute
     *
     * @return the default attribute
     */
    public Object getDefaultAttribute();

    /**
     * Get a error passer which will add all problems encountered during
     * parsing and evaluation to the result.
     *
     * @return error passer
     */
    public AstErrors getAstBlock();

    /**
     * Check if this is a debug evaluation, this is the case when breakpoints are set.
     *
     * @return true if the formula is evaluated under debug
     */
    public boolean isDebug();

    /**
     * Check if this formula is allowed to be optimized. That means that it can be evaluated
     * two times without problems.<br>
     * Optimizations may lead to performance boosts, but it may also lead to
     * problems if formulas have side effects like redirecting log output, auditing or
     * database updates.
     *
     * @param body The body, which must not be null.
     * @return true if the context allows the given data to be optimized
     */
    boolean isOptimizeAllowed( IFormulaData body );

    /**
     * Handle one function call call.
     *
     * @param formulabody the evaluable
     * @param position the position
     * @param context the calling context
     * @return function call may return a different body instead of the called body
     * @throws ReportException if recursion depth is greater than allowed
     */
    public Object handleCall( Evaluable formulabody, FormulaPosition position, int callNext, FormulaContext context ) throws ReportException;

    /**
     * Handle one exception during evaluation.
     *
     * @param formulabody the evaluable
     * @param position the position
     * @param context the calling context
     * @param ex the thrown exception
     * @throws ReportException if the throwing of an exception is configured
     */
    public void handleException( Evaluable formulabody, FormulaPosition position, int callNext, FormulaContext context, Throwable ex )
            throws ReportException;

    /**
     * Initialize the current null behavior state.<br>
     * This is a temporary value which may be changed local during formula execution,<br>
     * but it should fit to the value set by
     * {@link #pushPosition(boolean, FormulaPosition)}.
     *
     * @param nullBehaviour the null behavior
     * @see #getNullBehavior()
     */
    void setNullBehavior2( int nullBehaviour );

    /**
     * Use this to declare syntax that depends on the source syntax provide. This is a
     * callback for a
     * line and column based message, not using stack based method
     * {@link #pushPosition(FormulaPosition)}
     *
     * @param pos the current source position
     * @throws FormulaException if the basic syntax is not allowed, message text is predefined by
     * the position
     */
    void pushPosition( FormulaPosition pos ) throws FormulaException;

    /**
     * Mark the context with a specific evaluation mode.
     *
     * @param mode the evaluation mode
     * @see #pushPosition(FormulaPosition)
     */
    void setEvaluationMode( int mode );

    /**
     * Push a new use null behavior. Null behaviors are column calculation functions like summary, moving average etc. They use the record set of this context
     * and not of the context below. The record set would range from first record of the group tree/report to the last record of the group tree/report, if there
     * is no other record set locator function on this locatation.
     *
     * @param inPop true only if this function is called by popup() of the context
     * @param recolocator the locator
     * @throws FormulaException if there is something wrong with the recLocator
     */
    void pushPosition( boolean inPop, FormulaPosition recolocator ) throws FormulaException;

    /**
     * Evaluate the current attribute as a part of the parse tree.<br>
     * This is used if null behaviors or other special code positions are passed.<br>
     * The value may put into a wrapper so field update evaluation is not a problem,
     * the method {@link #evaluateAttribute(boolean)} will handle this automatically.
     *
     * @param asTreeRoot this is the hint, that the current value is placed at the
     * root of the parse tree. The passed boolean value is returned.
     * @return the value itself or an wrapper so values can be updated
     */
    Object evaluateAttribute( boolean asTreeRoot );

    /**
     * Set the default attribute used by an function.
     *
     * @param value the default attribute
     */
    public void setDefaultAttribute( Object value );

    /**
     * True if this formula must not evaluate a field value.
     *
     * @return true if a field is not allowed
     */
    public boolean isStrictMode();

    /**
     * Get the default behavior in case of a null value. This behavior can be overwritten
     * by
     * {@link #setNullBehavior2(int)} or
     * {@link #pushPosition(boolean, FormulaPosition)}.
     *
     * @return the behavior
     */
    int getNullBehavior();

    /**
     * Get the local variables, which can be changed without rangechecks.
     *
     * @return a map of the current scope
     */
    public VariableMap getLocalVariables();

    /**
     * Get the recursion depth level
     *
     * @return depth
     */
    public int getRecursionDepth();

    /**
     * Clear the local variables on function call and evaluate their value.<br>
     * If a variable has no value the initial value is set.
     */
    public void clearLocalVariables();

    /**
     * Check if all fields needed for the formula have values.
     *
     * @return true if all columns have values, the according record/group must be loaded
     * if false is returned
     */
    public boolean isFieldEvaluated();

    /**
     * Resolve a field through this context.
     *
     * @param formulaField the field
     * @return the subfield def
     * @throws ReportException if anything goes wrong
     */
    public Evaluable resolveField( FormulaField formulaField ) throws ReportException;

    /**
     * Check if the context is evaluated during database field extraction, fields are evaluated as a constant.
     *
     * @return true if formula is optimized for database access
     */
    public boolean isConstant();

    /**
     * Check if the current state is inside a batch evaluation.<br>
     * Check calls of this method to change single row caching into caching of last row only.
     *
     * @return true if the shared runtime enviroment of all rows is in process
     */
    public boolean isBatchMode();

    /**
     * Get the name of the function currently executed.
     *
     * @return the name of the function or null
     */
    public String getFunctionName();

    /**
     * Check if the current call is inside an function body.
     *
     * @return {@link #getFunctionName()} != null
     */
    public boolean isFunctionCall();

    /**
     * Get a holder of references where the field is also referenced.
     *
     * @return a reference holder, or null if no reference is available
     */
    public ReferenceHolder getReferenceHolder();

    /**
     * Get a cache holding attributes.
     *
     * @return the cache
     */
    public Map<Class<?>, Object> getAttributeCache();

    /**
     * Get the field filter used while evaluating this, this is used by the value of formula fields.<br>
     * The filter is used to restrict or modify field access.
     *
     * @return null if no filter is set
     */
    public FieldFilter getFieldFilter();
}
