/*
 * Evaluates the three conditional forms of the formula language, IF, SELECT and MULTIIF, over
 * sub-expressions that a builder attaches through the setters. getValueType validates the parts
 * and caches their type codes in fields and in arrays parallel to the when and result expressions.
 * eval and optimizeNode run getValueType once on their own unless the context is in strict mode,
 * and eval passes those cached codes to AstErrors.evaluateOperand. The inherited optimize first
 * calls copyNode and then optimizeNode on the copy, which folds branches whose conditions are
 * constant. setWhenValues and setResultValues size the type arrays, so they must be called before
 * types are resolved.
 */
package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents conditional expressions in the AST.
 * <p>
 * <b>Condition</b>
 * <ul>
 *   <li>In the {@link ConditionType#IF IF} function, a single Boolean condition decides which result is returned.</li>
 *   <li>Conditions for SELECT and MULTIIF:
 *     <ul>
 *       <li>They are evaluated in the specified order until a matching value is found.</li>
 *       <li>A {@code WhenValue} can be a single value or a {@link FormulaRange}.</li>
 *     </ul>
 *   </li>
 * </ul>
 * <p>
 * <b>Set of 'Then' values</b>
 * <ul>
 *   <li>Each {@code ThenValue} is associated with the {@code WhenValue} of the same index.</li>
 *   <li>A missing or null {@code ThenValue} produces no result.</li>
 * </ul>
 */
public class ConditionalNode extends FormulaNode implements Serializable {

    /**
     * Supported types of conditional expressions.
     */
    public enum ConditionType {
        /** If a condition is true, return the {@code ThenValue} statement, else the else statement. */
        IF,
        /** In {@code SELECT} case-statement the input value is compared to {@code WhenValue}. */
        SELECT,
        /** Several conditions are checked in order, the result of the first true one is returned. */
        MULTIIF
    }

    /** Value type of the condition. */
    private int conditionValueType = Integer.MIN_VALUE;

    /**
     * Then branch of IF, evaluated when the condition yields Boolean true; SELECT and MULTIIF take
     * their results from resultValues instead.
     */
    private Evaluable thenExpr;
    /**
     * Else branch of IF; it may be null, and then IF has no else type to check and toSql refuses
     * to translate the node.
     */
    private Evaluable elseExpr;

    /**
     * Set to true at the start of getValueType, so eval and optimizeNode resolve types at most
     * once per node; copyNode carries it over, so a copy does not resolve again.
     */
    private boolean valueTypeResolved = false;

    /** Value type of the "then" result field. */
    private int thenValueType = Integer.MIN_VALUE;
    /** Value type of the "else" result field. */
    private int elseValueType = Integer.MIN_VALUE;
    /** Type of this conditional expression. */
    private ConditionType conditionType;
    /**
     * Expression generating the value to compare with {@code WhenValue}.
     * <p>
     * {@code condition} is a Boolean expression for the {@link ConditionType#IF IF} condition type.
     */
    private Evaluable condition;
    /** Values to compare with the condition. It can contain a {@link FormulaRange}. */
    private Evaluable[] whenValues;
    /** Results for each {@code WhenValue}. */
    private Evaluable[] resultValues;
    /**
     * Result of SELECT or MULTIIF when no case matches; without it those forms return null.
     */
    private Evaluable defaultExpr;
    /**
     * Type codes parallel to whenValues, allocated by setWhenValues and filled by getValueType;
     * each entry stays 0 until its expression has been resolved.
     */
    private int[] whenValueTypes;
    /**
     * Type codes parallel to resultValues, allocated by setResultValues and filled by
     * getValueType; null result slots keep their initial 0.
     */
    private int[] resultValueTypes;
    /** Value type of the default case. */
    private int defaultValueType;

    /**
     * Creates a conditional expression of the given type.
     *
     * @param operation {@link ConditionType}
     */
    public ConditionalNode(ConditionType operation) {
        // No position is passed, so getPosition returns null until setPosition is called, and
        // errors raised here carry that position.
        super(null);
        this.conditionType = operation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object eval(FormulaContext context) throws ReportException {
        // Types are resolved lazily so that the cached codes passed to evaluateOperand are filled
        // in; in strict mode this step is skipped, and the fields keep whatever an earlier
        // getValueType call stored.
        if (!valueTypeResolved && !context.isStrictMode()) {
            getValueType(context);
        }
        switch (conditionType) {
            case IF: {
                // A missing condition gives null only when the null behavior is 0; under any other
                // setting the null operand is still handed to evaluateOperand.
                if (condition == null && context.getNullBehavior() == 0) {
                    return null;
                }
                Object result = AstErrors.evaluateOperand(condition, getPosition(), conditionValueType, context);
                // Only a Boolean result can select the then branch; anything else, including null,
                // falls through to the else branch below.
                if (result instanceof Boolean) {
                    if (((Boolean)result).booleanValue()) {
                        return AstErrors.evaluateOperand(thenExpr, getPosition(), thenValueType, context);
                    }
                    return AstErrors.evaluateOperand(elseExpr, getPosition(), thenValueType, context);
                }
                return AstErrors.evaluateOperand(elseExpr, getPosition(), thenValueType, context);
            }
            case SELECT: {
                // The loop bound is the longer of the two arrays. For example, 3 when values and 2
                // results give 3 cases, and a match on the third case returns null. When
                // whenValues is set, resultValues must also be set, because its length is read
                // here.
                int numCases = 0;
                if (whenValues != null) {
                    numCases = whenValues.length > resultValues.length ? whenValues.length : resultValues.length;
                }
                // Same null-behavior rule as in IF: a missing condition short-circuits to null
                // only for behavior 0.
                if (condition == null && context.getNullBehavior() == 0) {
                    return null;
                }
                Object checkValue = AstErrors.evaluateOperand(condition, getPosition(), conditionValueType, context);
                // Whether the input is a string is decided before numeric normalization, and it
                // picks one of two match rules for the whole loop.
                boolean isString = checkValue instanceof String;
                if (checkValue instanceof Number) {
                    // Numbers are widened to Double so that equals matches across numeric classes;
                    // an Integer 2 and a Double 2.0 from a when value both become 2.0 and compare
                    // equal.
                    checkValue = new Double(((Number)checkValue).doubleValue());
                }
                // Cases are tried in order and the first match wins. Indexes beyond whenValues
                // (results without a when value) are never tested.
                for (int i = 0; i < numCases; i++) {
                    if (i < whenValues.length) {
                        Object when = AstErrors.evaluateOperand(whenValues[i], getPosition(), whenValueTypes[i], context);
                        if (isString) {
                            // A string input only matches string when values, ignoring case, so
                            // "abc" selects the case "ABC"; numeric and range when values never
                            // match a string input.
                            if (when instanceof String && checkValue instanceof String
                                && ((String)checkValue).equalsIgnoreCase((String)when)) {
                                // eval Then value from result item with same index
                                if (i < resultValues.length) {
                                    return AstErrors.evaluateOperand(resultValues[i], getPosition(), resultValueTypes[i], context);
                                }
                                // A matching case with no result at its index yields null, not the
                                // default expression.
                                return null;
                            }
                        } else {
                            // A non-null input is matched first by plain equality and then, if the
                            // when value is a range, by a range test. A null input matches only a
                            // null when value, and that case yields its result only when the
                            // result is non-null.
                            if (checkValue != null) {
                                if (when instanceof Number) {
                                    when = new Double(((Number)when).doubleValue());
                                }
                                // For ranges, equality is tried first; the range test runs only
                                // when equals fails.
                                if (checkValue.equals(when)) {
                                    // eval Then value from result item with same index
                                    if (i < resultValues.length) {
                                        return AstErrors.evaluateOperand(resultValues[i], getPosition(), resultValueTypes[i], context);
                                    }
                                    return null;
                                } else if (when instanceof FormulaRange) {
                                    FormulaPosition position = null;
                                    // The position for the range test comes from the when
                                    // expression when it is a ChildNode, and otherwise is a zero
                                    // position.
                                    if (whenValues[i] != null && whenValues[i] instanceof ChildNode) {
                                        position = ((ChildNode)whenValues[i]).getPosition();
                                    } else {
                                        position = new FormulaPosition(0, 0, 0, 0);
                                    }
                                    // Builds a BinaryOperator with operator code 135 over the
                                    // condition and the range expression and evaluates it, so the
                                    // condition expression is evaluated a second time. Only the
                                    // Boolean.TRUE instance counts as a match.
                                    Evaluable runIn = new BinaryOperator(135, condition, whenValues[i], position);
                                    if (runIn.eval(context) == Boolean.TRUE) {
                                        // eval Then value from result item with same index
                                        if (i < resultValues.length) {
                                            return AstErrors.evaluateOperand(resultValues[i], getPosition(), resultValueTypes[i], context);
                                        }
                                        return null;
                                    }
                                }
                            } else if (when == null) {
                                // eval Then value from result item with same index if it is not null
                                if (i < resultValues.length && resultValues[i] != null) {
                                    return AstErrors.evaluateOperand(resultValues[i], getPosition(), resultValueTypes[i], context);
                                }
                                return null;
                            }
                        }
                    }
                }
                // No case matched: the default is evaluated with defaultValueType, or null is
                // returned when there is no default.
                if (defaultExpr != null) {
                    return AstErrors.evaluateOperand(defaultExpr, getPosition(), defaultValueType, context);
                }
                return null;
            }
            case MULTIIF: {
                // MULTIIF reads both arrays without null checks, so setWhenValues and
                // setResultValues must both have been called with non-null arrays.
                int numCases = whenValues.length > resultValues.length ? whenValues.length : resultValues.length;
                for (int i = 0; i < numCases; i++) {
                    if (i < whenValues.length) {
                        // Each when value is cast to Boolean; a non-Boolean, non-null result makes
                        // the cast throw ClassCastException.
                        Boolean when = (Boolean) AstErrors.evaluateOperand(whenValues[i], getPosition(), whenValueTypes[i], context);
                        // A null when value counts as false, and the scan moves on to the next
                        // case.
                        if (when != null && when.booleanValue()) {
                            // eval Then value from result item with same index
                            if (i < resultValues.length) {
                                return AstErrors.evaluateOperand(resultValues[i], getPosition(), resultValueTypes[i], context);
                            }
                            // A true condition with no result at its index yields null and skips
                            // the default.
                            return null;
                        }
                    }
                }
                if (defaultExpr != null) {
                    return AstErrors.evaluateOperand(defaultExpr, getPosition(), defaultValueType, context);
                }
                return null;
            }
            default:
                break;
        }
        // Reached only through the default branch of the switch.
        return null;
    }

    // Determine the value type of the entire conditional expression.
    // Then and else of an IF must be of the same value type, except in basic syntax.
    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType(FormulaContext context) throws ReportException {
        // The flag is set before any validation, so a getValueType call that throws still leaves
        // the node marked as resolved.
        valueTypeResolved = true;
        switch (conditionType) {
            case IF: {
                // If and Then must be set
                if (condition == null && conditionValueType == Integer.MIN_VALUE) {
                    throw FormulaException.create(ErrorCode.IfMissingCondition, getPosition(), "if");
                }
                if (thenExpr == null && thenValueType == Integer.MIN_VALUE) {
                    throw FormulaException.create(ErrorCode.IfMissingThen, getPosition());
                }

                // determine type of each argument. If negative, return negative immediately
                if (condition != null) {
                    conditionValueType = condition.getValueType(context);
                }
                // The condition must resolve to type 8; any other code, including -1, raises
                // BooleanConditionReq with the condition's text.
                if (conditionValueType != 8) {
                    throw FormulaException.create(ErrorCode.BooleanConditionReq, AstErrors.operandText(condition, getPosition()));
                }
                if (thenExpr != null) {
                    thenValueType = thenExpr.getValueType(context);
                }
                // A then type of -1 is returned at once, so the else branch is neither typed nor
                // checked.
                if (thenValueType == -1) {
                    return thenValueType;
                }
                if (elseExpr != null) {
                    elseValueType = elseExpr.getValueType(context);
                    // ignore restriction "all param need equal type".
                    if (elseValueType == -1) {
                        return elseValueType;
                    }

                    // mixed types 15 and 9 result in 9
                    if ((thenValueType == 15 && elseValueType == 9)
                        || (thenValueType == 9 && elseValueType == 15)) {
                        return 9;
                    }
                    // mixed types 6 and 7 result in 7
                    if ((thenValueType == 6 && elseValueType == 7)
                        || (thenValueType == 7 && elseValueType == 6)) {
                        return 7;
                    }

                    // else and then need same value type
                    if (!context.isBasicSyntax() && thenValueType != elseValueType && thenValueType < 1024 && elseValueType < 1024) {
                        throw FormulaException.create(ErrorCode.IfDifferentValueType, getPosition());
                    }
                }
                // Whenever this point is reached, the result type is the then type, even when the
                // else type differs in basic syntax.
                return thenValueType;
            }
            case SELECT: {
                //  Select: use 'then values' to identify the correct type
                // the condition must be set
                if (condition == null && conditionValueType == Integer.MIN_VALUE) {
                    throw FormulaException.create(ErrorCode.IfMissingCondition, getPosition(), "select");
                }
                // determine type of each argument. If negative, return negative immediately
                if (condition != null) {
                    conditionValueType = condition.getValueType(context);
                }
                if (conditionValueType == -1) {
                    return conditionValueType;
                }
                // When types are cached for eval only; they are not compared with the condition
                // type.
                if (whenValues != null) {
                    for (int i = 0; i < whenValues.length; i++) {
                        if (whenValues[i] != null) {
                            whenValueTypes[i] = whenValues[i].getValueType(context);
                        }
                    }
                }
                // The result type is the type of the last non-null result. For example, results
                // typed 6, null, 7 give 7, and if every result is null the type stays -1.
                thenValueType = -1;
                if (resultValues != null) {
                    for (int i = 0; i < resultValues.length; i++) {
                        if (resultValues[i] != null) {
                            resultValueTypes[i] = resultValues[i].getValueType(context);
                            thenValueType = resultValueTypes[i];
                        }
                    }
                }
                // determine default case
                if (defaultExpr != null) {
                    // The default's type becomes the result type only when there are no when
                    // values; a -1 from the default is returned instead.
                    int valueType = defaultExpr.getValueType(context);
                    if (whenValues == null || whenValues.length == 0) {
                        thenValueType  = valueType;
                    }
                    if (valueType == -1) {
                        return valueType;
                    }
                }
                return thenValueType;
            }
            case MULTIIF: {
                // Each non-null when value must resolve to type 8, checked before any result is
                // typed; whenValues must be non-null here.
                for (int i = 0; i < whenValues.length; i++) {
                    if (whenValues[i] != null) {
                        whenValueTypes[i] = whenValues[i].getValueType(context);
                        if (whenValueTypes[i] != 8) {
                            throw FormulaException.create(ErrorCode.BooleanConditionReq, AstErrors.operandText(whenValues[i], getPosition()));
                        }
                    }
                }
                // The last non-null result decides thenValueType. A slot holding -1 stops the scan
                // and returns -1; null slots keep their stored code, which starts at 0.
                for (int i = 0; i < resultValues.length; i++) {
                    if (resultValues[i] != null) {
                        resultValueTypes[i] = resultValues[i].getValueType(context);
                        thenValueType = resultValueTypes[i];
                    }
                    if (resultValueTypes[i] == -1) {
                        return resultValueTypes[i];
                    }
                }
                // determine default case
                if (defaultExpr != null) {
                    // Cached for eval, which evaluates the default with this code.
                    defaultValueType = defaultExpr.getValueType(context);
                    if (defaultValueType == -1) {
                        return defaultValueType;
                    }
                }
                return thenValueType;
            }
            default:
                break;
        }
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext(FormulaContext context, int allowedScopes) throws ReportException {
        // Forwards the scope check to every sub-expression that is set; result entries may be null
        // and are skipped, while when entries are called without a null check.
        if (condition != null) {
            condition.checkContext(context, allowedScopes);
        }
        if (thenExpr != null) {
            thenExpr.checkContext(context, allowedScopes);
        }
        if (elseExpr != null) {
            elseExpr.checkContext(context, allowedScopes);
        }
        if (whenValues != null) {
            for (Evaluable whenValue : whenValues) {
                whenValue.checkContext(context, allowedScopes);
            }
        }
        if (resultValues != null) {
            for (Evaluable resultValue : resultValues) {
                if (resultValue != null) {
                    resultValue.checkContext(context, allowedScopes);
                }
            }
        }
        if (defaultExpr != null) {
            defaultExpr.checkContext(context, allowedScopes);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEvaluateTime(FormulaContext context) throws ReportException {
        // The evaluation time of the node is the latest time required by any of its
        // sub-expressions.
        switch (conditionType) {
            case IF: {
                int condTime = 0;
                int thenTime = 0;
                int elseTime = 0;
                if (condition != null) {
                    condTime = condition.getEvaluateTime(context);
                }
                if (thenExpr != null) {
                    thenTime = thenExpr.getEvaluateTime(context);
                }
                if (elseExpr != null) {
                    elseTime = elseExpr.getEvaluateTime(context);
                }
                // For example, condition 0, then 2 and else 1 give 2; a missing part counts as 0.
                return Math.max(Math.max(condTime, thenTime), elseTime);
            }
            case SELECT:
            case MULTIIF: {
                int condTime = 0;
                int thenTime = 0;
                int elseTime = 0;
                int defaultTime = 0;
                if (condition != null) {
                    condTime = condition.getEvaluateTime(context);
                }
                if (whenValues != null) {
                    for (int i = 0; i < whenValues.length; i++) {
                        // Every when entry must be non-null here; the largest when time is kept in
                        // elseTime.
                        int time = whenValues[i].getEvaluateTime(context);
                        // get the max value of all when cases
                        if (time > elseTime) {
                            elseTime = time;
                        }
                    }
                }
                if (resultValues != null) {
                    for (int i = 0; i < resultValues.length; i++) {
                        if (resultValues[i] != null) {
                            int time = resultValues[i].getEvaluateTime(context);
                            // get the max value of all result cases
                            if (time > thenTime) {
                                thenTime = time;
                            }
                        }
                    }
                }
                if (defaultExpr != null) {
                    defaultTime = defaultExpr.getEvaluateTime(context);
                }
                // The maximum over condition, when, result and default times. With no parts set
                // the result is 0.
                return Math.max(Math.max(defaultTime, elseTime), Math.max(condTime, thenTime));
            }
            default:
                return 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        switch (conditionType) {
            case IF:
                // Missing parts print as "null" through string concatenation.
                return "IF(" + condition + "," + thenExpr + "," + elseExpr + ")";
            case MULTIIF: {
                // Prints each case as its when value followed by its result, with "null" for
                // missing entries. For example, when values a, b and result x give "MULTIIF
                // (a,x,b,null)".
                int numCases = whenValues.length > resultValues.length ? whenValues.length : resultValues.length;
                StringBuilder buffer = new StringBuilder();
                buffer.append("MULTIIF (");
                for (int i = 0; i < numCases; i++) {
                    if (i > 0) {
                        buffer.append(',');
                    }
                    if (i < whenValues.length && whenValues[i] != null) {
                        buffer.append(whenValues[i]);
                    } else {
                        buffer.append("null");
                    }
                    buffer.append(',');
                    if (i < resultValues.length && resultValues[i] != null) {
                        buffer.append(resultValues[i]);
                    } else {
                        buffer.append("null");
                    }
                }
                buffer.append(")");
                return buffer.toString();
            }
            case SELECT: {
                int numCases = 0;
                if (whenValues != null) {
                    // With no when values the loop is skipped and only the condition is printed.
                    numCases = whenValues.length > resultValues.length ? whenValues.length : resultValues.length;
                }
                StringBuilder buffer = new StringBuilder();
                buffer.append("SELECT(").append(condition);
                for (int i = 0; i < numCases; i++) {
                    if (i > 0) {
                        buffer.append(',');
                    }
                    if (i < whenValues.length && whenValues[i] != null) {
                        buffer.append(whenValues[i]);
                    } else {
                        buffer.append("null");
                    }
                    buffer.append(',');
                    if (i < resultValues.length && resultValues[i] != null) {
                        buffer.append(resultValues[i]);
                    } else {
                        buffer.append("null");
                    }
                }
                // Only a ",default" marker is appended, not the default expression itself.
                if (defaultExpr != null) {
                    buffer.append(",default");
                }
                buffer.append(")");
                return buffer.toString();
            }
            default:
                break;
        }
        return super.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toSql(FormulaContext context, SqlSyntax sqlSyntax, boolean start, boolean parentheses) throws ReportException {
        // Only IF can be translated to SQL; every other form raises the unsupported error.
        final String cond;
        final String truePart;
        final String falsePart;

        switch (conditionType) {

            // IF becomes a Boolean expression: condition x>1, then a and else b give "((x>1 AND a)
            // OR ( NOT x>1 AND b))". The condition SQL appears twice.
            case IF:
                // Convert IF-Then-Else into "(({cond} AND {truePart}) OR (NOT {cond} AND {falsePart}))"
                // this is only possible if both results are Boolean
                cond = condition.toSql(context, sqlSyntax, start, false);
                truePart = thenExpr.toSql(context, sqlSyntax, start, false);
                // Without an else branch there is no false part, so the translation is refused.
                if (elseExpr != null) {
                    falsePart = elseExpr.toSql(context, sqlSyntax, start, false);
                } else {
                    throw AstErrors.unsupportedError(getPosition());
                }
                // Both branches must have type 8. Otherwise a ReportException with code -150 is
                // thrown, after both branches have already been converted to SQL.
                if (elseExpr.getValueType(context) != 8
                    || thenExpr.getValueType(context) != 8) {
                    throw new ReportException(">If Then Else< is only executeable on Database if it return a Boolean. Formula will be "
                        + "validated after fetching data.", -150);
                }
                return "((" + cond + " AND " + truePart + ")" + " OR ( NOT " + cond + " AND " + falsePart + "))";
            // SELECT and MULTIIF have no SQL translation.
            case SELECT:
                throw AstErrors.unsupportedError(getPosition());
            case MULTIIF:
                throw AstErrors.unsupportedError(getPosition());
            default:
                break;
        }
        throw AstErrors.unsupportedError(getPosition());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    FormulaNode copyNode() {
        // The type is passed through the constructor, while the position is not copied, so the
        // copy starts with a null position.
        ConditionalNode clone = new ConditionalNode(conditionType);
        // Arrays.copyOf makes shallow copies: the copy gets its own arrays but shares the element
        // expressions. optimizeNode replaces array entries in place, so the original node's arrays
        // stay unchanged.
        clone.resultValues = resultValues != null ? Arrays.copyOf(resultValues, resultValues.length) : null;
        clone.whenValues = whenValues != null ? Arrays.copyOf(whenValues, whenValues.length) : null;
        clone.resultValueTypes = resultValueTypes != null ? Arrays.copyOf(resultValueTypes, resultValueTypes.length) : null;
        clone.whenValueTypes = whenValueTypes != null ? Arrays.copyOf(whenValueTypes, whenValueTypes.length) : null;
        // Single expressions are shared rather than copied; optimizeNode only reassigns the copy's
        // fields and never changes them in place.
        clone.condition = condition;
        clone.defaultExpr = defaultExpr;
        clone.elseExpr = elseExpr;
        clone.conditionValueType = conditionValueType;
        clone.defaultValueType = defaultValueType;
        clone.elseValueType = elseValueType;
        clone.thenValueType = thenValueType;
        clone.thenExpr = thenExpr;
        // Copying the flag keeps the copy from resolving types again, and so from rethrowing type
        // errors the original already reported.
        clone.valueTypeResolved = valueTypeResolved;
        return clone;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Evaluable optimizeNode(FormulaContext context) throws ReportException {
        // Types are resolved first, outside the try block below, so type errors propagate
        // unwrapped in every context.
        if (!valueTypeResolved && !context.isStrictMode()) {
            getValueType(context);
        }
        // All sub-expressions are optimized before folding; each optimize call works on a copy of
        // that child.
        if (condition != null) {
            condition = condition.optimize(context);
        }
        if (resultValues != null) {
            for (int i = 0; i < resultValues.length; i++) {
                if (resultValues[i] != null) {
                    resultValues[i] = resultValues[i].optimize(context);
                }
            }
        }
        if (whenValues != null) {
            for (int i = 0; i < whenValues.length; i++) {
                if (whenValues[i] != null) {
                    whenValues[i] = whenValues[i].optimize(context);
                }
            }
        }
        if (this.defaultExpr != null) {
            this.defaultExpr = this.defaultExpr.optimize(context);
        }
        // Any exception thrown while folding is handled by the catch block at the end.
        try {
            switch (conditionType) {
                case IF:
                    if (condition != null) {
                        condition = condition.optimize(context);
                    }
                    // A constant condition picks one branch: TRUE returns the optimized then
                    // branch, FALSE the optimized else branch, and any other value leaves the node
                    // in place.
                    if (condition instanceof ConstantValue) {
                        Object res = ((ConstantValue)condition).eval(context);
                        if (Boolean.TRUE.equals(res)) {
                            return thenExpr != null ? thenExpr.optimize(context) : null;
                        }
                        if (Boolean.FALSE.equals(res)) {
                            return elseExpr != null ? elseExpr.optimize(context) : null;
                        }
                    }
                    // In a constant context, a DefaultNode condition with foldable branches
                    // collapses into a DefaultNode of this node's result type.
                    if (context.isConstant() && condition instanceof DefaultNode) {
                        if (isFoldable(thenExpr != null ? thenExpr.optimize(context) : null)) {
                            if (isFoldable(elseExpr != null ? elseExpr.optimize(context) : null)) {
                                return new DefaultNode(getValueType(context));
                            }
                        }
                    }
                    // A missing condition reduces IF to its else branch, or to null when there is
                    // no else branch.
                    if (condition == null) {
                        return elseExpr != null ? elseExpr.optimize(context) : null;
                    }
                    if (elseExpr != null) {
                        elseExpr = elseExpr.optimize(context);
                    }
                    if (thenExpr != null) {
                        thenExpr = thenExpr.optimize(context);
                    }
                    // The node is kept, with its branches replaced by their optimized forms.
                    return this;
                case SELECT: {
                    // Since && binds tighter than ||, folding is attempted when there are when
                    // values or no default. A SELECT with no when values but with a default
                    // reduces to the default expression.
                    if (whenValues != null && whenValues.length != 0 || defaultExpr == null) {// case default funktioniert bei selects ohne wenn, ansonsten falsch
                        // Folding needs a constant input, or a DefaultNode input in a constant
                        // context, together with a when array.
                        if ((condition instanceof ConstantValue || (context.isConstant() && condition instanceof DefaultNode))
                            && whenValues != null) {
                            // DefaultNode input: every when value, and the result at the same
                            // index where one exists, must be foldable; otherwise the node is
                            // kept.
                            if (context.isConstant() && condition instanceof DefaultNode) {
                                for (int i = 0; i < whenValues.length; i++) {
                                    if (isFoldable(whenValues[i])) {
                                        if (resultValues.length > i) {
                                            if (!isFoldable(resultValues[i])) {
                                                return this;
                                            }
                                        }
                                    } else {
                                        return this;
                                    }
                                }
                                return new DefaultNode(getValueType(context));
                            }
                            // Constant input: the input value is widened to Double as in eval, and
                            // cases are scanned in order. The first non-constant when value stops
                            // folding, because it might match at run time.
                            Object term = ((ConstantValue)condition).eval(context);
                            if (term instanceof Number) {
                                term = new Double(((Number)term).doubleValue());
                            }
                            for (int i = 0; i < whenValues.length; i++) {
                                if (whenValues[i] instanceof ConstantValue) {
                                    Object when = ((ConstantValue)whenValues[i]).eval(context);
                                    if (when instanceof FormulaRange) {
                                        // A range case matches when BinaryOperator.matchOperand
                                        // returns Boolean.TRUE, using the comparison mode of the
                                        // context.
                                        if (BinaryOperator.matchOperand(term, when, context.getAstBlock(), context.getComparisonMode()) == Boolean.TRUE) {
                                            return (resultValues.length > i) ? resultValues[i] : null;
                                        }
                                    } else {
                                        if (when instanceof Number) {
                                            when = new Double(((Number)when).doubleValue());
                                        }
                                        // Two strings compare ignoring case; any other pair uses
                                        // equals. The result at the matching index, already
                                        // optimized above, is returned, or null when it is
                                        // missing.
                                        if (term instanceof String && when instanceof String
                                                ? ((String)term).equalsIgnoreCase((String)when)
                                                : term.equals(when)) {
                                            return (resultValues.length > i) ? resultValues[i] : null;
                                        }
                                    }
                                } else {
                                    return this;
                                }
                            }
                            // No constant case matched, so the SELECT reduces to its default,
                            // which may be null.
                            return this.defaultExpr;
                        }
                    } else {
                        return this.defaultExpr;
                    }
                    return this;
                }
                case MULTIIF: {
                    // MULTIIF folds case by case: a constant TRUE returns its result, a FALSE or
                    // null moves on, and the first non-constant condition keeps the node. If every
                    // condition is constant and none is true, the default is returned.
                    for (int i = 0; i < whenValues.length; i++) {
                        if (whenValues[i] instanceof ConstantValue) {
                            Object res = ((ConstantValue)whenValues[i]).eval(context);
                            if (Boolean.TRUE.equals(res)) {
                                return (resultValues.length > i) ? resultValues[i] : null;
                            }
                        } else {
                            return this;
                        }
                    }
                    return this.defaultExpr;
                }
                default:
                    break;
            }
            return this;
        } catch (Exception e) {
            // In a constant context a failure is wrapped with this node and rethrown; otherwise
            // folding is abandoned and the node is kept with its optimized children.
            if (context.isConstant()) {
                throw AstErrors.wrapError(e, this);
            }
            return this;
        }
    }

    /**
     * A null expression counts as foldable, as do constants and DefaultNode instances.
     */
    private boolean isFoldable(Evaluable value) {
        return value == null || value instanceof ConstantValue || value instanceof DefaultNode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferencing(FormulaContext context) throws ReportException {
        // Forwards referencing to every non-null sub-expression.
        if (condition != null) {
            condition.setReferencing(context);
        }
        if (thenExpr != null) {
            thenExpr.setReferencing(context);
        }
        if (elseExpr != null) {
            elseExpr.setReferencing(context);
        }
        if (whenValues != null) {
            for (int i = 0; i < whenValues.length; i++) {
                if (whenValues[i] != null) {
                    whenValues[i].setReferencing(context);
                }
            }
        }
        if (resultValues != null) {
            for (int i = 0; i < resultValues.length; i++) {
                if (resultValues[i] != null) {
                    resultValues[i].setReferencing(context);
                }
            }
        }
        if (defaultExpr != null) {
            defaultExpr.setReferencing(context);
        }
    }

    /**
     * Set the condition which is evaluate to decide the next step of the evaluation.
     *
     * @param condition the condition to set.
     */
    public void setCondition(Evaluable condition) {
        this.condition = condition;
    }

    /**
     * Set the {@code ThenValue} statement that is returned if the condition is true.
     *
     * @param thenExpr the expression which provide the value for true.
     */
    public void setThenExpr(Evaluable thenExpr) {
        this.thenExpr = thenExpr;
    }

    /**
     * Set the else statement that is returned if the condition is false.
     *
     * @param elseExpr the expression which provide the value for false.
     */
    public void setElseExpr(Evaluable elseExpr) {
        this.elseExpr = elseExpr;
    }

    /**
     * Sets the when values for this If-Statement
     *
     * @param whenValues All when values
     */
    public void setWhenValues(Evaluable[] whenValues) {
        // Also allocates a fresh type array of the same length, so any types resolved earlier are
        // discarded; null leaves whenValues null but sets an empty type array.
        this.whenValues = whenValues;
        if (whenValues != null) {
            this.whenValueTypes = new int[whenValues.length];
        } else {
            this.whenValueTypes = new int[0];
        }
    }

    /**
     * Sets the result values for this If-Statement.
     *
     * @param resultValues All result values or null.
     */
    public void setResultValues(Evaluable[] resultValues) {
        // Same as setWhenValues: the result type array is reallocated with zeros, and null gives
        // an empty type array.
        this.resultValues = resultValues;
        if (resultValues != null) {
            this.resultValueTypes = new int[resultValues.length];
        } else {
            this.resultValueTypes = new int[0];
        }
    }

    /**
     * Sets the optional default case for the if-statement.
     *
     * @param defaultExpr The expression for the default case or null.
     */
    public void setDefaultExpr(Evaluable defaultExpr) {
        this.defaultExpr = defaultExpr;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChildNode[] getChildren() {
        // Children are listed as condition, then, else, default, results and finally when values;
        // null entries and non-ChildNode expressions are skipped by addChild.
        List<ChildNode> children = new ArrayList<>();
        addChild(condition, children);
        addChild(thenExpr, children);
        addChild(elseExpr, children);
        addChild(defaultExpr, children);
        addChildren(resultValues, children);
        addChildren(whenValues, children);

        // An empty list is returned as null, not as an empty array.
        if (children.size() > 0) {
            return children.toArray(new ChildNode[children.size()]);
        }
        return null;
    }

}
