package com.inet.report.formula;

import com.inet.report.FormulaField;
import com.inet.report.ReferencedObject;
import com.inet.report.ReportException;
import com.inet.report.SummaryField;
import com.inet.report.formula.ast.Field;
import com.inet.report.formula.debug.IFormulaDebugger;
import com.inet.report.formula.javafunctions.MethodProvider;
import com.inet.report.formula.parser.Parser;
import com.inet.report.formula.userfunctions.UserFunctionImpl;

/**
 * Container for all necessary rendering runtime objects used by the {@link IFormulaEngine}
 * for logic inside the rendering process.
 */
public interface IFormulaRenderer extends IFormulaBaseAccess {

    /**
     * Resets the {@link IVariableReferences} for the given formula field.
     *
     * @param ff the {@link FormulaField}, through which the {@link IVariableReferences} is re-initialized
     */
    void resetVariableRefs( FormulaField ff );

    /**
     * Returns an instance of {@link IVariableReferences}.
     *
     * @return IVariableReferences
     */
    IVariableReferences getVariableReferences();

    /**
     * Get an SummaryField by description. If it does not exist, it will be created.
     *
     * @param sf the summary field.
     * @param pos the position
     * @return the summary field.
     * @throws ReportException on create.
     */
    public SummaryField getOrCreateSummaryField( Field sf, Position pos ) throws ReportException;

    /**
     * Registers a translation key inside the report.
     *
     * @param idKey the ast node of the translation key.
     */
    public void registerTranslationKey( Evaluable idKey );

    /**
     * Creating a new formula engine for the given formula inside the context of a Field.
     *
     * @param form contains the formula
     * @param ref the scope reference
     * @param field the field attached to the resulting engine
     * @return new instance of {@link IFormulaEngine} based on the association to the field
     * @throws ReportException if instantiation failed
     */
    public IFormulaEngine createFormulaRunner( IFormulaData form, Object ref, com.inet.report.Field field ) throws ReportException;

    /**
     * Get the parser for the formula.
     *
     * @param dynamicCall if unprepared parser should be created.
     * @return a {@link Parser}
     */
    public Parser getParser( final boolean dynamicCall );

    /**
     * Get the instance for the given user defined function.
     *
     * @param functionName the name of the unser defined function.
     * @return a instance.
     */
    public UserFunctionImpl getUserFunction( String functionName );

    /**
     * Check the given user function name.
     *
     * @param userFunctionName a name for a function.
     */
    public void checkFunctionName( String userFunctionName );

    /**
     * Update the function reference name.
     *
     * @param oldFnId the function id.
     * @param fn the new function name.
     * @param scope the scope.
     */
    public void updateFunctionReferences( String oldFnId, String fn, ReferencedObject scope );

    /**
     * Get the {@link MethodProvider} for the java functions.
     *
     * @return the {@link MethodProvider}
     */
    public MethodProvider getJavaFunctionsProvider();

    /**
     * Get the {@link IFormulaDebugger} used to trace the {@link IFormulaEngine}.
     *
     * @return the debugger.
     */
    public IFormulaDebugger getDebugger();
}
