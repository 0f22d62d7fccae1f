package com.inet.report.formula;

import com.inet.report.FormulaField;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReportException;
import com.inet.report.SummaryField;
import com.inet.report.formula.ast.ASTUtils;
import com.inet.report.formula.ast.Field;
import com.inet.report.formula.ast.Loop;

import java.io.Serializable;
import java.util.Map;

/**
 * This is the Interface class of all implementations of formula runners. The instance of this
 * class manages all objects which are necessary for formula execution in a given context.
 */
public interface IFormulaRunner extends IFormulaReportConnection, Serializable {

    /**
     * Returns the references of global variables, shared variables and report store.
     *
     * @return IVariableReferences
     */
    public IVariableReferences getVariableReferences();

    /**
     * Get an SummaryField by description.
     * If it does not exist, it will be created.
     *
     * @param sf          the summary field.
     * @param pos         the position
     * @return the summary field.
     * @throws ReportException on create.
     */
    public SummaryField getOrCreateSummaryField( Field sf, Position pos ) throws ReportException;

    /**
     * @return true if parsed in basic mode
     */
    public boolean isBasicSyntax();

    /**
     * Sets the current formula field.
     *
     * @param currentFmField the current formula
     * @see Evaluable#getAttribute(int)
     * @see FormulaField
     */
    public void setCurrentFmField( IFormulaData currentFmField );

    /**
     * Gets the current {@link FormulaField}.
     *
     * @return the current fm field
     * @see #setCurrentFmField(IFormulaData)
     */
    public FormulaField getCurrentFmField();

    /**
     * Get the current loop
     *
     * @return the current loop
     * @see #setCurrentLoop(Loop)
     */
    public Loop getCurrentLoop();

    /**
     * Set the current loop
     *
     * @param currentLoop the current loop
     * @see #getCurrentLoop()
     */
    public void setCurrentLoop( Loop currentLoop );

    /**
     * Get the current block.
     *
     * @return the current block
     * @see #setCurrentBlock(Evaluable)
     */
    public Evaluable getCurrentBlock();

    /**
     * Set the current block
     *
     * @param currentBlock the current block
     * @see #getCurrentBlock()
     */
    public void setCurrentBlock( Evaluable currentBlock );

    /**
     * The current field of this engine.
     *
     * @return the {@link com.inet.report.Field}
     */
    public com.inet.report.Field getCurrentField();

    /**
     * Returns the current default attribute instance.
     *
     * @return the default attribute instance
     */
    public Object getDefaultAttribute();

    /**
     * Gets general ast util functions.
     *
     * @return {@link ASTUtils}
     */
    public ASTUtils getFormulaUtils();

    /**
     * Registers a translation key inside the report.
     *
     * @param idKey the ast node of the translation key
     */
    public void registerTranslationKey( Evaluable idKey );

    /**
     * True if used for debugging.
     *
     * @return true if the Engine is used for debugging
     */
    public boolean isDebug();

    /**
     * Indicates whether the optimization of the given formula is allowed.
     *
     * @param fo the formula to be optimized
     * @return true if optimization is not prohibited
     */
    public boolean isOptimizeAllowed( IFormulaData fo );

    /**
     * Method for catching the call of a function.
     *
     * @param op the {@link Evaluable} that is called
     * @param pos the {@link Position} of the call
     * @param ret position of the return statement
     * @param result result of the call
     * @return the result. Can be different than the parameter
     * @throws ReportException if interrupted by user
     */
    public Object handleCall( Evaluable op, Position pos, int ret, IFormulaRunner result ) throws ReportException;

    /**
     * Method for catching an exception.
     *
     * @param op the {@link Evaluable} that is called
     * @param pos the {@link Position} of the call
     * @param ret position of the return statement
     * @param result result of the call
     * @param t cause of exception
     * @throws ReportException if the exception is passed on
     */
    public void handleException( Evaluable op, Position pos, int ret, IFormulaRunner result, Throwable t ) throws ReportException;

    /**
     * Sets the maximum allowed loop steps of smart loops
     *
     * @param maxLoops max loop steps
     */
    public void setMaxLoops( int maxLoops );

    /**
     * Counts one loop step.
     *
     * @param pos position of the loop
     * @throws FormulaException when the maximum of loop steps is exceeded
     */
    public void incrementLoopCounter( Position pos ) throws FormulaException;

    /**
     * Set the parameter of maximum allowed recursion of user function
     *
     * @param maxRecusionDeepth maximum allowed recursion of user function
     */
    public void setMaxRecusionDeepth( int maxRecusionDeepth );

    /**
     * This method is used to reset the number of recursion calls
     *
     * @param reset if true then reset, default is false
     * @param position position of formula
     * @throws FormulaException when maximum of recusion depth is reached
     */
    public void updateRecursionCounter( boolean reset, Position position ) throws FormulaException;

    /**
     * Serializable Context
     *
     * @param include if local variables should be included
     * @return IFormulaState object, must not be null
     */
    public Object getFormulaState( boolean include );

    /**
     * Restore context
     *
     * @param obj IFormulaState object
     */
    public void restoreFormulaState( Object obj );

    /**
     * True, if default configuration of NullBehavior will be used
     *
     * @return the boolean of of NullBehavior default property
     */
    public boolean isDefaultNullBehavior();

    /**
     * Gets the NULL behavior.
     *
     * @return NULL behavior
     * @see IFormulaEngine#eval()
     */
    public int getNullBehavior();

    /**
     * Get all formula local variables of the current local scope.
     *
     * @return the variables or null if there is no enclosing local scope
     */
    public Variables getLocalVariables();

    /**
     * Gets the initial default scope for new variables.
     *
     * @return the variables scope of the execution
     */
    public int getVariableDefaultScope();

    /**
     * Clear local variables
     */
    public void clearLocalVariables();

    /**
     * @return whether the formula-instance can use variable references instead of copy them
     */
    public boolean useVariableReferences();

    /**
     * Parses the given formula.
     *
     * @param ff the formula to parse.
     * @return the evaluable.
     * @throws ReportException On parse exception.
     */
    public Evaluable parse( FormulaField ff ) throws ReportException;

    /**
     * Returns the flag to leave or bypass parameter prompts in formulas. This has to be
     * done before parsing of the formula.
     *
     * @return if prompts are to be left inside the formula or to be replaced before
     *         parsing
     */
    public boolean isLeavePrompts();

    /**
     * Gets the context of use for the formula evaluator.
     *
     * @return true if formula engine is used in desginer (client) environment, false if it
     *         is used in server environemnt
     */
    public boolean isDesignEnvironment();

    /**
     * Returns the name of the function.
     *
     * @return the current fuction name
     */
    public String getFunctionName();

    /**
     * @return if the evaluation run is a validating run
     */
    public boolean isValidatingRun();

    /**
     * Returns the reference holder.
     *
     * @return the reference holder
     */
    public ReferenceHolder getReferenceHolder();

    /**
     * The map must assign all requested instances to their classes.
     *
     * @return a map with assignments of injectable instances to their classes
     */
    public Map<Class<?>, Object> getInjectInstances();

    /**
     * Returns the {@link FieldFilter} set from outside.
     * @return the custom {@link FieldFilter}
     */
    public FieldFilter getFieldFilter();
}
