package com.inet.report.formula;

import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReportException;
import com.inet.report.SummaryField;
import com.inet.report.formula.debug.DebugResult;

import java.io.Serializable;

/**
 * All additional methods
 */
public interface EvalContext extends FormulaContext, Serializable {

    /**
     * Supplies the global, shared and private variable tables that a formula can read and write.
     */
    LocalVariableProvider getLocalVariableProvider();

    /**
     * Builds a summary field for a field reference, and the source span ties the new field to its
     * place in the formula text.
     */
    SummaryField createSummaryField(FieldRef fieldUI, SourceSpan position) throws ReportException;

    boolean isCalculating();

    void setFormulaData(IFormulaData formulaData);

    /**
     * @return the formula field
     */
    FormulaField getFormulaField();

    /**
     * @return the loopFormula
     */
    ForStatement getLoopFormula();

    /**
     * @param baseLoopFormula
     *            the loopFormula to set
     */
    void setLoopFormula(ForStatement baseLoopFormula);

    /**
     * @return the formula that is currently evaluated
     */
    Formula getCurrentFormula();

    /**
     * This should be internal only, but the formula always needs to the context to check other formulas for
     * recursions.
     *
     * @param currentFormula
     *            the formula that is currently evaluated
     */
    void setCurrentFormula(Formula currentFormula);

    /**
     * @return the base field of the current formula
     */
    Field getCurrentField();

    /**
     * @return get the current field value
     */
    Object getCurrentValue();

    /**
     * @return the offset of the formula call
     */
    FormulaCalendar getFormulaStack();

    /**
     * @param formula
     *            the root formula
     */
    void setRootFormula(Formula formula);

    boolean isDebug();

    /**
     * The context is passed in as well, so debug info can be built against a context other than
     * the one the call is made on.
     */
    DebugResult createDebugInfo(Formula formula, SourceSpan position, int fieldIndex, EvalContext context);

    /**
     * @param valueType
     *            the valueType to set
     */
    void setValueType(int valueType);

    /**
     * @param position
     *            the position to set
     */
    void setPosition(SourceSpan position) throws FormulaException;

    /**
     * Takes a source position along with the flag and, like setPosition, may throw a
     * FormulaException.
     */
    void setEvaluating(boolean evaluating, SourceSpan position) throws FormulaException;

    /**
     * @return the result
     */
    Object getResult(boolean noConvert);

    void setResult(Object result);

    /**
     * @return the inLoop
     */
    boolean isInLoop();

    /**
     * @return the nullBehavior
     */
    int getNullBehavior();

    /**
     * @return the localVariables
     */
    LocalVariableTable getLocalVariables();

    /**
     * @return the formulaDepth
     */
    int getFormulaDepth();

    /**
     * Clear all local variables from the context.
     */
    void clearLocalVariables();

    boolean isLocalScope();

    void setNullBehavior2(int nullBehavior2);

    /**
     * Resolves the Formula behind a formula field, and resolving can fail with a ReportException.
     */
    Formula getFormulaFor(FormulaField field) throws ReportException;

    boolean isStrictMode();

    String getFunctionName();

    /**
     * @return true if section code summary has been started
     */
    boolean isSummaryScope();

    ReferenceHolder getReferenceHolder();

}
