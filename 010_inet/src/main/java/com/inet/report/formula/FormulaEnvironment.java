package com.inet.report.formula;

import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.ReferencedObject;
import com.inet.report.ReportException;
import com.inet.report.SummaryField;
import com.inet.report.formula.ast.FieldRef;
import com.inet.report.formula.debug.IFormulaDebugger;
import com.inet.report.formula.javafunctions.MethodProvider;
import com.inet.report.formula.parser.ParserBase;
import com.inet.report.formula.userfunctions.UserFunctionLookup;

/**
 * The edit context for a formula. The parser uses this to resolve variables when
 * building the AST.
 */
public interface FormulaEnvironment extends FormulaContext2 {

    /**
     * Update the invloved formula field.
     *
     * @param field the field, ignored if <code>null</code>
     */
    void setFormulaField( FormulaField field );

    /**
     * Get the current variable scope containers, which hold the variables created
     * while parsing.
     *
     * @return the variable map
     */
    VariableScopeProvider getVariableScopes();

    /**
     * Finds or creates a {@link SummaryField} referenced by another field as specified by an expression.<br>
     * Since the parser has no information about the nature of the summary field, a
     * special {@link FormulaExpression} must be used to hide all the information needed.
     *
     * @param fieldRef the specified summary field
     * @param position the position of the summary field in the text to parse, used for error
     *            messages and AST elements
     * @return the summary field
     * @throws ReportException if anything goes wrong
     */
    SummaryField evaluateSummary( FieldRef fieldRef, FormulaPosition position ) throws ReportException;

    /**
     * Notify the registrar of an evaluable resolved during the parse.<br>
     *
     * @param evaluable The evaluable resolved during the parse.
     */
    void registerEvaluable( Evaluable evaluable );

    /**
     * Build an evaluable for a given result value.
     *
     * @param type the type of the value
     * @param value the value itself represented by the type
     * @param requestField the field requesting the result value
     * @return the evaluable or null if the expression could not be created
     * @throws ReportException if anything goes wrong
     */
    FormulaExpression createResult( IFormulaData type, Object value, Field requestField ) throws ReportException;

    /**
     * Get a parser configuration to parse the function body.
     *
     * @param advancedSyntax true if the advanced syntax should be used...
     * @return the environment of the given context, <code>null</code> if this type does not provide an
     *         environment
     *         for parsing
     */
    ParserBase getParserConfig( boolean advancedSyntax );

    /**
     * Get a @{@link UserFunctionLookup} for given type.
     *
     * @param type the type, never <code>null</code>
     * @return the lookup, or <code>null</code> if this context can not provide user functions
     */
    UserFunctionLookup getUserFunction( String type );

    /**
     * Set the current function name.
     *
     * @param name the function name or null
     */
    void setFunctionName( String name );

    /**
     * Trace reference to during parsing of a foumula. This may be used by the implementation to get a notification for a specific reference so this may be
     * resent on later request. This does not add the reference itself. When the references is later added via ReferenceHolder or ReferenceHolderProvider (it
     * must be so) than the reference must be a identical object.
     *
     * @param from the name of the object with the references, or null if the root object is its target
     * @param target name of object that is referenced, may be null if it is an data field or formula
     * @param ro the reference object
     */
    void addReference( String from, String target, ReferencedObject ro );

    /**
     * Get the current @{link MethodProvider}. The {@link MethodProvider} provides the method structure
     * and connection of methods to java methods needed to parse the formula.
     *
     * @return a method provider
     */
    MethodProvider getMethodProvider();

    /**
     * Get a debugger that report parsed code blocks.
     *
     * @return the debugger, <code>null</code> if not used
     */
    IFormulaDebugger getDebugger();
}
