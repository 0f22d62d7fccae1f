/*
 * Models a conditional node in a formula tree in three kinds: a two-way IF over a boolean
 * condition, a SELECT that compares one tested value with a list of case values, and a MULTIIF
 * that picks the first true condition from a list. Sub-expressions are attached through the
 * setters. getValueType then checks them and caches their types in int fields and parallel arrays,
 * which eval passes along when it evaluates each sub-expression. Types are resolved lazily the
 * first time eval or optimize runs outside a loop. optimize folds constant conditions into the
 * chosen branch, toSql converts only a boolean IF with an else part, and the remaining methods
 * walk every sub-expression.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <code>ConditionalFormula</code> represents a conditional expression in a
 * formula. The class can represent a full 'if then else' expression as well
 * as a multi-if-statement, which is implemented in Crystal Reports by the
 * <em>select</em> operator. Both forms are represented by this class and the
 * type of statement is denoted by a <em>Kind</em> constant.
 */
public class ConditionalFormula extends FormulaNode implements Serializable {
    /**
     * IF uses condition, thenExpr and elseExpr; SELECT uses condition as the tested value,
     * conditions as case values and results plus defaultExpr; MULTIIF uses conditions as boolean
     * tests with results and defaultExpr.
     */
    public static enum Kind {
        IF, SELECT, MULTIIF,
    }
    /**
     * Chooses the branch taken in every switch below and is fixed at construction.
     */
    private Kind kind;
    /**
     * For IF the boolean test; for SELECT the value compared against each case. It is unused by
     * MULTIIF evaluation.
     */
    private Formula condition;
    /**
     * Integer.MIN_VALUE marks a type not yet computed; getValueType uses it together with a null
     * condition to detect a missing condition.
     */
    private int conditionType = Integer.MIN_VALUE;
    private Formula thenExpr;
    private Formula elseExpr;
    /**
     * Set at the start of getValueType so eval and optimize resolve types at most once; setting
     * new sub-expressions later does not clear it.
     */
    private boolean typeResolved = false;
    /**
     * For IF the type of the then branch; for SELECT and MULTIIF it becomes the overall result
     * type, taken from the last non-null result expression.
     */
    private int thenType = Integer.MIN_VALUE;
    private int elseType = Integer.MIN_VALUE;
    /**
     * Parallel to results: entry i pairs with results[i]. The two arrays may differ in length, and
     * the loops below treat the missing side as absent.
     */
    private Formula[] conditions;
    private Formula[] results;
    private Formula defaultExpr;
    /**
     * Cached per-entry types, allocated by setConditions and setResults with the same length as
     * their arrays; eval indexes them with the same i as the formulas, so the setters must run
     * before getValueType.
     */
    private int[] conditionTypes;
    private int[] resultTypes;
    /**
     * Stays 0 until getValueType sees a default expression.
     */
    private int defaultType;

    /**
     * Creates a new formula structure with the given kind. Sub-expressions
     * must be provided using the <em>setXXX</em> methods.
     * @param kind
     */
    public ConditionalFormula(Kind kind) {
        super(null);
        this.kind = kind;
    }

    //
    // Methods in Formula
    //

    /**
     * @see com.inet.report.formula.Formula#eval(com.inet.report.formula.EvalContext)
     */
    public Object eval(EvalContext ctxt) throws ReportException {
        // Fills the cached types that eval passes along for each sub-expression; inside a loop the
        // resolution is left out and the types already cached are used.
        if (!typeResolved && !ctxt.isInLoop()) {
            getValueType(ctxt);
        }
        switch (kind) {
            case IF:
                // With no condition and a null behavior of 0 the IF yields null. Otherwise the
                // condition is evaluated even when null, so the null handling can decide the
                // outcome.
                if (condition != null || ctxt.getNullBehavior() != 0) {
                    Object test = FormulaCalendar.evaluate(condition, getPosition(), conditionType, ctxt);
                    if (test instanceof Boolean) {
                        if (((Boolean) test).booleanValue()) {
                            return FormulaCalendar.evaluate(thenExpr, getPosition(), thenType, ctxt);
                        } else {
                            return FormulaCalendar.evaluate(elseExpr, getPosition(), thenType, ctxt);
                        }

                    }
                    // A test that is not a Boolean, such as null, takes the else branch.
                    return FormulaCalendar.evaluate(elseExpr, getPosition(), thenType, ctxt);
                }
                break;
            case SELECT:
                //be prepared if results has more columns...
                int length = 0;
                if (conditions != null) {
                    // The loop runs to the longer array so extra results are tolerated, but only
                    // indexes below conditions.length are ever compared.
                    length = conditions.length > results.length ? conditions.length : results.length;
                }
                if (condition != null || ctxt.getNullBehavior() != 0) {
                    Object condVal = FormulaCalendar.evaluate(condition, getPosition(), conditionType, ctxt);
                    // The string decision is made from the tested value alone: a String tested
                    // value is only compared with String case values, ignoring case, so "abc"
                    // matches "ABC".
                    boolean s = condVal instanceof String;
                    if (condVal instanceof Number) {
                        // Numbers are normalized to Double so boxed values of different classes
                        // compare equal, e.g. Integer 3 and Long 3 both become Double 3.0 and
                        // equals succeeds.
                        condVal = new Double(((Number) condVal).doubleValue());
                    }
                    for (int i = 0; i < length; i++) {
                        if (i < conditions.length) {
                            Object c = FormulaCalendar.evaluate(conditions[i], getPosition(), conditionTypes[i], ctxt);
                            if (s) {
                                if (c instanceof String && condVal instanceof String) {
                                    if (((String) condVal).equalsIgnoreCase((String) c)) {
                                        // A matching case without a paired result yields null and
                                        // does not fall through to the default.
                                        if (i < results.length) {
                                            return FormulaCalendar.evaluate(results[i], getPosition(), resultTypes[i], ctxt);
                                        }
                                        return null;
                                    }
                                }
                            } else {
                                if (condVal != null) {
                                    if (c instanceof Number) {
                                        c = new Double(((Number) c).doubleValue());
                                    }
                                    if (condVal.equals(c)) {
                                        if (i < results.length) {
                                            return FormulaCalendar.evaluate(results[i], getPosition(), resultTypes[i], ctxt);
                                        }
                                        return null;
                                    }
                                    // When plain equality fails and the case value is a range,
                                    // membership is tested by an Operation with the CURRENCY_RANGE
                                    // operator over the tested value and the case formula; a
                                    // Boolean.TRUE result selects this case.
                                    if (c instanceof FormulaRange) {
                                        Object op = null;
                                        SourceSpan f;
                                        if (conditions[i] != null && conditions[i] instanceof FormulaReference) {
                                            f = ((FormulaReference) conditions[i]).getPosition();
                                        } else {
                                            // Without a FormulaReference to take a position from,
                                            // the range operation gets an all-zero span.
                                            f = new SourceSpan(0, 0, 0, 0);
                                        }
                                        Formula opi = new Operation(Formula.CURRENCY_RANGE, condition, conditions[i], f);
                                        op = opi.eval(ctxt);
                                        if (op == Boolean.TRUE) {
                                            if (i < results.length) {
                                                return FormulaCalendar.evaluate(results[i], getPosition(), resultTypes[i], ctxt);
                                            }
                                            return null;
                                        }
                                    }
                                } else {
                                    // A null tested value matches only a case that evaluates to
                                    // null; the first such case wins, and a missing or null result
                                    // yields null.
                                    if (c == null) {
                                        if (i < results.length && results[i] != null) {
                                            return FormulaCalendar.evaluate(results[i], getPosition(), resultTypes[i], ctxt);
                                        }
                                        return null;
                                    }
                                }
                            }
                        }
                    }
                    // Reached only when no case matched. Without a default, control breaks out and
                    // eval returns null.
                    if (defaultExpr != null) {
                        return FormulaCalendar.evaluate(defaultExpr, getPosition(), defaultType, ctxt);
                    }
                }
                break;
            case MULTIIF:
                // MULTIIF assumes both arrays were set, since their lengths are read without a
                // null check.
                length = conditions.length > results.length ? conditions.length : results.length;
                for (int i = 0; i < length; i++) {
                    if (i < conditions.length) {
                        Object c = FormulaCalendar.evaluate(conditions[i], getPosition(), conditionTypes[i], ctxt);
                        // Conditions are cast to Boolean; getValueType has already required every
                        // non-null condition to have type BOOLEAN. A null value counts as false,
                        // and the first true one wins.
                        if (c != null && ((Boolean) c).booleanValue()) {
                            if (i < results.length) {
                                return FormulaCalendar.evaluate(results[i], getPosition(), resultTypes[i], ctxt);
                            }
                            return null;
                        }
                    } else {
                        // Results beyond the last condition are never reachable, so the scan stops
                        // there and goes on to the default.
                        break;
                    }
                }
                if (defaultExpr != null) {
                    return FormulaCalendar.evaluate(defaultExpr, getPosition(), defaultType, ctxt);
                }
                break;
        }
        return null;
    }

    /**
     * Returns the value type for the expression. The method checks if the
     * sub-expressions have expected types. If the condition type is of non
     * boolean type, for example, a report exception is thrown. The same applies
     * if the types of the then and else expressions are not the same. The
     * value type is computed based on all sub-expressions.
     * @see com.inet.report.formula.Formula#getValueType(com.inet.report.formula.EvalContext)
     */
    public int getValueType(EvalContext ctxt) throws ReportException {
        // Marked resolved before any check, so a thrown type error still counts as resolved for
        // later eval and optimize calls.
        typeResolved = true;
        switch (kind) {
            case IF:
                // Throws only when there is no condition formula and no type was computed for one
                // earlier.
                if (condition == null && conditionType == Integer.MIN_VALUE) {
                    throw FormulaException.create(ErrorCode.IfMissingCondition, getPosition(), "if");
                }
                if (thenExpr == null && thenType == Integer.MIN_VALUE) {
                    throw FormulaException.create(ErrorCode.IfMissingThen, getPosition());
                }
                if (condition != null) {
                    conditionType = condition.getValueType(ctxt);
                }
                // The IF condition must be strictly BOOLEAN; the error points at the condition's
                // position, or at this node's own position when there is none.
                if (conditionType != Formula.BOOLEAN) {
                    throw FormulaException.create(ErrorCode.BooleanConditionReq, FormulaCalendar.positionOf(condition, getPosition()));
                }
                if (thenExpr != null) {
                    thenType = thenExpr.getValueType(ctxt);
                }
                if (thenType == Formula.ILLEGAL_VALUE_TYPE) {
                    return Formula.ILLEGAL_VALUE_TYPE;
                }
                if (elseExpr != null) {
                    elseType = elseExpr.getValueType(ctxt);
                    if (elseType == Formula.ILLEGAL_VALUE_TYPE) {
                        return Formula.ILLEGAL_VALUE_TYPE;
                    }
                    // Mixed date kinds widen to DATE, e.g. then DATETIME with else DATE gives
                    // DATE, in either order.
                    if (thenType == Formula.DATETIME && elseType == Formula.DATE
                            || thenType == Formula.DATE && elseType == Formula.DATETIME) {
                        return Formula.DATE;
                    }
                    // NUMBER mixed with CURRENCY yields CURRENCY, in either order.
                    if (thenType == Formula.CURRENCY && elseType == Formula.NUMBER
                            || thenType == Formula.NUMBER && elseType == Formula.CURRENCY) {
                        return Formula.CURRENCY;
                    }
                    // Other mismatches are errors only outside calculation, and an OBJECT branch
                    // on either side is accepted; without an else part the then type is returned
                    // directly.
                    if (!ctxt.isCalculating() && thenType != elseType && thenType != Formula.OBJECT && elseType != Formula.OBJECT) {
                        throw FormulaException.create(ErrorCode.IfDifferentValueType, getPosition());
                    }
                }
                return thenType;
            case SELECT:
                if (condition == null && conditionType == Integer.MIN_VALUE) {
                    throw FormulaException.create(ErrorCode.IfMissingCondition, getPosition(), "select");
                }
                if (condition != null) {
                    // SELECT accepts a tested value of any type; only an illegal type stops
                    // resolution.
                    conditionType = condition.getValueType(ctxt);
                }
                if (conditionType == Formula.ILLEGAL_VALUE_TYPE) {
                    return Formula.ILLEGAL_VALUE_TYPE;
                }
                if (conditions != null) {
                    for (int i = 0; i < conditions.length; i++) {
                        if (conditions[i] != null) {
                            // Case types are stored for eval, which passes them along when each
                            // case is evaluated. They are not checked against the tested value's
                            // type.
                            conditionTypes[i] = conditions[i].getValueType(ctxt);
                        }
                    }
                }
                // given the case a tested value is not given
                // the result type of any subexpression is valid                
                thenType = Formula.ILLEGAL_VALUE_TYPE;
                if (results != null) {
                    for (int i = 0; i < results.length; i++) {
                        if (results[i] != null) {
                            resultTypes[i] = results[i].getValueType(ctxt);
                            thenType = resultTypes[i];
                        }
                    }
                }
                if (defaultExpr != null) {
                    int defaultValueType = defaultExpr.getValueType(ctxt);
                    defaultType = defaultValueType;
                    // With no cases the default is the only possible result, so its type becomes
                    // the SELECT's type; with cases it is cached but does not change the result
                    // type.
                    if (conditions == null || conditions.length == 0) {
                        thenType = defaultValueType;
                    }
                    if (defaultValueType == Formula.ILLEGAL_VALUE_TYPE) {
                        return Formula.ILLEGAL_VALUE_TYPE;
                    }
                }
                return thenType;
            case MULTIIF:
                // Null conditions are skipped here and keep type 0 in conditionTypes.
                for (int i = 0; i < conditions.length; i++) {
                    if (conditions[i] == null) {
                        continue;
                    }
                    conditionTypes[i] = conditions[i].getValueType(ctxt);
                    // Every non-null MULTIIF condition must be BOOLEAN, otherwise an error is
                    // thrown at that condition's position.
                    if (conditionTypes[i] != Formula.BOOLEAN) {
                        throw FormulaException.create(ErrorCode.BooleanConditionReq, FormulaCalendar.positionOf(conditions[i], getPosition()));
                    }
                }
                for (int i = 0; i < results.length; i++) {
                    if (results[i] != null) {
                        resultTypes[i] = results[i].getValueType(ctxt);
                        thenType = resultTypes[i];
                    }
                    // Checked even for null results, whose cached type stays 0 and so passes.
                    if (resultTypes[i] == Formula.ILLEGAL_VALUE_TYPE) {
                        return Formula.ILLEGAL_VALUE_TYPE;
                    }
                }
                if (defaultExpr != null) {
                    defaultType = defaultExpr.getValueType(ctxt);
                    if (defaultType == Formula.ILLEGAL_VALUE_TYPE) {
                        return Formula.ILLEGAL_VALUE_TYPE;
                    }
                }
                return thenType;
        }
        // Reached only for a kind without a case above.
        return Formula.ILLEGAL_VALUE_TYPE;
    }

    /**
     * Check the sub expressions context.
     * @see com.inet.report.formula.Formula#checkContext(com.inet.report.formula.EvalContext, int)
     */
    public void checkContext(EvalContext ctxt, int recurl) throws ReportException {
        // Every sub-expression is visited regardless of kind, each with the same recursion level
        // unchanged.
        if (condition != null) {
            condition.checkContext(ctxt, recurl);
        }
        if (thenExpr != null) {
            thenExpr.checkContext(ctxt, recurl);
        }
        if (elseExpr != null) {
            elseExpr.checkContext(ctxt, recurl);
        }
        if (conditions != null) {
            for (Formula condition2 : conditions) {
                if (condition2 != null) {
                    condition2.checkContext(ctxt, recurl);
                }
            }
        }
        if (results != null) {
            for (Formula result : results) {
                if (result != null) {
                    result.checkContext(ctxt, recurl);
                }
            }
        }
        if (defaultExpr != null) {
            defaultExpr.checkContext(ctxt, recurl);
        }
    }

    /**
     * Returns the maximum of all evaluation times for the sub-expressions of
     * this formula. The evaluate times of the conditions are also included.
     * @see com.inet.report.formula.Formula#getEvaluateTime(com.inet.report.formula.EvalContext)
     */
    public int getEvaluateTime(EvalContext ctxt) throws ReportException {
        // Result is the maximum over all present sub-expressions, with absent ones counted as 0.
        int tsm = 0;
        switch (kind) {
            case IF:
                int ts1 = 0;
                int ts2 = 0;
                int ts3 = 0;
                if (condition != null) {
                    ts1 = condition.getEvaluateTime(ctxt);
                }
                if (thenExpr != null) {
                    ts2 = thenExpr.getEvaluateTime(ctxt);
                }
                if (elseExpr != null) {
                    ts3 = elseExpr.getEvaluateTime(ctxt);
                }
                // E.g. condition 1, then 0, else 2 gives 2.
                tsm = Math.max(Math.max(ts1, ts2), ts3);
                break;
            case MULTIIF:
            case SELECT:
                ts1 = 0;
                if (condition != null) {
                    ts1 = condition.getEvaluateTime(ctxt);
                }
                ts2 = 0;
                if (conditions != null) {
                    for (int i = 0; i < conditions.length; i++) {
                        if (conditions[i] != null) {
                            ts3 = conditions[i].getEvaluateTime(ctxt);
                            if (ts3 > ts2) {
                                ts2 = ts3;
                            }
                        }
                    }
                }
                int m = 0;
                if (results != null) {
                    for (int i = 0; i < results.length; i++) {
                        if (results[i] != null) {
                            ts3 = results[i].getEvaluateTime(ctxt);
                            if (ts3 > m) {
                                m = ts3;
                            }
                        }
                    }
                }
                int d = 0;
                if (defaultExpr != null) {
                    d = defaultExpr.getEvaluateTime(ctxt);
                }
                // E.g. tested value 1, highest case 2, highest result 3 and no default give
                // max(max(0,2), max(1,3)) = 3.
                tsm = Math.max(Math.max(d, ts2), Math.max(ts1, m));
                break;
        }
        return tsm;
    }

    /**
     * Creates a text representation of the conditional statement.
     */
    @Override
    public String toString() {
        String str;
        switch (kind) {
            case IF:
                // Absent parts print as "null" through string concatenation.
                str = "IF(" + condition + "," + thenExpr + "," + elseExpr + ")";
                break;
            case SELECT:
                int length = 0;
                if (conditions != null) {
                    // SELECT prints condition/result pairs up to the longer array, filling missing
                    // entries with "null"; the default expression is marked only by the word
                    // "default", not printed.
                    length = conditions.length > results.length ? conditions.length : results.length;
                }
                StringBuffer b = new StringBuffer();
                b.append("SELECT(").append(condition);
                for (int i = 0; i < length; i++) {
                    if (i > 0) {
                        b.append(',');
                    }
                    if (i < conditions.length && conditions[i] != null) {
                        b.append(conditions[i]);
                    } else {
                        b.append("null");
                    }
                    b.append(',');
                    if (i < results.length && results[i] != null) {
                        b.append(results[i]);
                    } else {
                        b.append("null");
                    }
                }
                if (defaultExpr != null) {
                    b.append(",default");
                }
                b.append(")");
                str = b.toString();
                break;
            case MULTIIF:
                // Same pair layout as SELECT but with no tested value or default marker.
                length = conditions.length > results.length ? conditions.length : results.length;
                b = new StringBuffer();
                b.append("MULTIIF (");
                for (int i = 0; i < length; i++) {
                    if (i > 0) {
                        b.append(',');
                    }
                    if (i < conditions.length && conditions[i] != null) {
                        b.append(conditions[i]);
                    } else {
                        b.append("null");
                    }
                    b.append(',');
                    if (i < results.length && results[i] != null) {
                        b.append(results[i]);
                    } else {
                        b.append("null");
                    }
                }
                b.append(")");
                str = b.toString();
                break;
            default :
                // Falls back to the superclass text for any kind without a case.
                str = super.toString();
        }
        return str;
    }

    /**
     * A conditional formula can be represented as one SQL statement itself. This
     * is because the <em>if</em> statement can easily transformed into several
     * <em>AND NOT</em> conditions.
     * @see com.inet.report.formula.Formula#toSql(com.inet.report.formula.EvalContext, com.inet.report.Database, boolean, boolean)
     */
    public String toSql(EvalContext ctxt, Database db, boolean qualifiedName, boolean isSubReport) throws ReportException {
        // Children are always translated with isSubReport set to false.
        switch (kind) {
            // condition without embedded subreport
            case IF :
                String cond = condition.toSql(ctxt, db, qualifiedName, false);
                String then = thenExpr.toSql(ctxt, db, qualifiedName, false);
                // IF without an else has no SQL form, so conversion is refused after the condition
                // and then parts have already been translated.
                if (elseExpr == null) { // without an else part the statement cannot be converted
                    throw FormulaCalendar.sqlNotSupported();
                }
                String els = elseExpr.toSql(ctxt, db, qualifiedName, false);
                // Only boolean branches can be expressed as SQL: IF c THEN t ELSE e becomes ((c
                // AND t) OR ( NOT c AND e)).
                if (elseExpr.getValueType(ctxt) == Formula.BOOLEAN && thenExpr.getValueType(ctxt) == Formula.BOOLEAN) {
                    return "((" + cond + " AND " + then + ")" + " OR ( NOT " + cond + " AND " + els + "))";
                } else {
                    String msg = ">If Then Else< is only executeable on Database if it return a Boolean. Formula will be validated after fetching data.";
                    // Other branch types are rejected with code -150, and the message says the
                    // formula is validated after the data is fetched.
                    throw new ReportException(msg, -150);
                }
            case SELECT :
                // SELECT and MULTIIF have no SQL translation.
                throw FormulaCalendar.sqlNotSupported();
            case MULTIIF :
                throw FormulaCalendar.sqlNotSupported();
        }
        throw FormulaCalendar.sqlNotSupported();
    }

    /**
     * @see com.inet.report.formula.Formula#optimize(com.inet.report.formula.EvalContext)
     */
    public Formula optimize(EvalContext ctxt) throws ReportException {
        // Types are resolved before any folding so that the ConstantFormula2 replacements below
        // can take the resolved type.
        if (!typeResolved && !ctxt.isInLoop()) {
            getValueType(ctxt);
        }
        if (condition != null) {
            // Children are optimized and written back in place, so the arrays and fields of this
            // node are changed even when this node itself is kept.
            condition = condition.optimize(ctxt);
        }
        if (results != null) {
            Formula expr;
            for (int i = 0; i < results.length; i++) {
                if (results[i] != null) {
                    expr = results[i].optimize(ctxt);
                    results[i] = expr;
                }
            }
        }
        if (conditions != null) {
            Formula expr;
            for (int i = 0; i < conditions.length; i++) {
                if (conditions[i] != null) {
                    expr = conditions[i].optimize(ctxt);
                    conditions[i] = expr;
                }
            }
        }
        if (defaultExpr != null) {
            defaultExpr = defaultExpr.optimize(ctxt);
        }
        try {
            switch (kind) {
                case IF:
                    if (condition != null) {
                        condition = condition.optimize(ctxt);
                    }
                    // A constant boolean condition folds the IF into the optimized chosen branch,
                    // or null when that branch is absent.
                    if (condition instanceof ConstantFormula) {
                        Object condVal = ((ConstantFormula) condition).eval(ctxt);
                        if (Boolean.TRUE.equals(condVal)) {
                            return thenExpr != null ? thenExpr.optimize(ctxt) : null;
                        }
                        if (Boolean.FALSE.equals(condVal)) {
                            return elseExpr != null ? elseExpr.optimize(ctxt) : null;
                        }
                    }
                    // In strict mode, a ConstantFormula2 condition with both branches constant (or
                    // absent) collapses to a ConstantFormula2 of the resolved type.
                    if (ctxt.isStrictMode() && condition instanceof ConstantFormula2) {
                        if (isConstant(thenExpr != null ? thenExpr.optimize(ctxt) : null)
                            && isConstant(elseExpr != null ? elseExpr.optimize(ctxt) : null)) {
                            return new ConstantFormula2(getValueType(ctxt));
                        }
                    }
                    if (condition==null) {
                        // With no condition the IF reduces to its else expression, which may be
                        // null.
                        return elseExpr;
                    }
                    break;
                case SELECT:
                    if ((conditions == null || conditions.length == 0) && defaultExpr != null) {
                        // A SELECT with no cases always yields its default, so the default
                        // replaces it.
                        return defaultExpr;
                    }
                    if (((condition instanceof ConstantFormula) || (ctxt.isStrictMode() && (condition instanceof ConstantFormula2))) && conditions != null) {
                        if (ctxt.isStrictMode() && (condition instanceof ConstantFormula2)) {
                            // Strict mode folds only when every case and every paired result is
                            // constant; any non-constant entry keeps the node.
                            for (int i = 0; i < conditions.length; i++) {
                                if (!(isConstant(conditions[i]))) {
                                    return this;
                                }
                                if (results.length > i && !(isConstant(results[i]))) {
                                    return this;
                                }
                            }
                            return new ConstantFormula2(getValueType(ctxt));
                        }
                        Object condVal = ((ConstantFormula) condition).eval(ctxt);
                        if (condVal instanceof Number) {
                            condVal = new Double(((Number) condVal).doubleValue());
                        }
                        // Cases are matched in order just as in eval, but a range case is tested
                        // with Operation.matchesIn. Folding stops at the first case that is not a
                        // ConstantFormula, since later matches cannot be decided ahead of time.
                        for (int i = 0; i < conditions.length; i++) {
                            if (!(conditions[i] instanceof ConstantFormula)) {
                                return this;
                            }
                            Object c = ((ConstantFormula) conditions[i]).eval(ctxt);
                            if (c instanceof FormulaRange) {
                                Object op = Operation.matchesIn(condVal, c, ctxt.getFormulaStack(), ctxt.getDatabaseLocale());
                                if (op == Boolean.TRUE) {
                                    return results.length > i ? results[i] : null;
                                }
                            } else {
                                if (c instanceof Number) {
                                    c = new Double(((Number) c).doubleValue());
                                }
                                if (condVal instanceof String && c instanceof String
                                        ? ((String) condVal).equalsIgnoreCase((String) c)
                                        : condVal.equals(c)) {
                                    return results.length > i ? results[i] : null;
                                }
                            }
                        }
                        // No constant case matched, so the default replaces the node; it may be
                        // null.
                        return defaultExpr;
                    }
                    break;
                case MULTIIF:
                    // Only constant conditions can be folded: false ones are skipped, the first
                    // true one selects its paired result or null, and any non-constant condition
                    // keeps the node.
                    for (int i = 0; i < conditions.length; i++) {
                        if (!(conditions[i] instanceof ConstantFormula)) {
                            return this;
                        }
                        Object condVal = ((ConstantFormula) conditions[i]).eval(ctxt);
                        if (Boolean.TRUE.equals(condVal)) {
                            return results.length > i ? results[i] : null;
                        }
                    }
                    // All conditions were constant and none true, so the default is the result.
                    return defaultExpr;
            }
        } catch (Exception e) {
            // Optimization failures abort only in strict mode, wrapped through the formula stack.
            // Otherwise the node is kept as it stands after its children were optimized.
            if (ctxt.isStrictMode()) {
                throw ctxt.getFormulaStack().wrapException(e, this);
            }
        }
        return this;
    }

    /**
     * Null counts as constant, so absent branches or results do not block folding.
     */
    private boolean isConstant(Formula f) {
        return f == null || (f instanceof ConstantFormula) || (f instanceof ConstantFormula2);
    }

    //
    // Other methods
    //

    /**
     * Prepare the sub-expressions for formula printing.
     * @see com.inet.report.formula.Formula#setReferencing(com.inet.report.formula.EvalContext)
     */
    public void setReferencing(EvalContext ctxt) throws ReportException {
        // Prepares every sub-expression, in the same order as checkContext.
        if (condition != null) {
            condition.setReferencing(ctxt);
        }
        if (thenExpr != null) {
            thenExpr.setReferencing(ctxt);
        }
        if (elseExpr != null) {
            elseExpr.setReferencing(ctxt);
        }
        if (conditions != null) {
            for (int i = 0; i < conditions.length; i++) {
                if (conditions[i] != null) {
                    conditions[i].setReferencing(ctxt);
                }
            }
        }
        if (results != null) {
            for (int i = 0; i < results.length; i++) {
                if (results[i] != null) {
                    results[i].setReferencing(ctxt);
                }
            }
        }
        if (defaultExpr != null) {
            defaultExpr.setReferencing(ctxt);
        }
    }

    /**
     * Sets the condition to use with an <em>if then else</em> statement. If the
     * boolean condition is evaluated to <em>true</em> the <em>then expression</em>
     * is used, otherwise the <em>else expression</em>.
     * @param condition
     */
    public void setCondition(Formula condition) {
        this.condition = condition;
    }

    /**
     * Sets the <em>then</em> sub-expression. The then expression is evaluated if
     * the condition for a <em>if then else</em> statement is true.
     * @param thenExpr
     */
    public void setThenExpr(Formula thenExpr) {
        this.thenExpr = thenExpr;
    }

    /**
     * Sets the <em>else</em> expression. The else expression is evaluated if
     * the condition for a <em>if then else</em> statement is false.
     * @param elseExpr
     */
    public void setElseExpr(Formula elseExpr) {
        this.elseExpr = elseExpr;
    }

    /**
     * Sets the conditions for a <em>select</em> expression. The conditions are
     * evaluated in the order in which they appear in the array. If a condition
     * is evaluated to <em>true</em> the associated <em>result expression</em>
     * is evaluated.
     * @param conditions
     * @see #setResults(Formula[])
     */
    public void setConditions(Formula[] conditions) {
        this.conditions = conditions;
        // Replaces the cached condition types with zeros sized to the new array, or an empty array
        // for null; getValueType must run again to fill them.
        conditionTypes = new int[conditions != null ? conditions.length : 0];
    }

    /**
     * Sets the result expressions for a <em>select</em> expression. The i-th
     * result expression is only evaluated if the i-th condition from the conditions
     * given per {@link #setConditions(Formula[])} is <em>true</em>.
     * @param results
     * @see #setConditions(Formula[])
     */
    public void setResults(Formula[] results) {
        this.results = results;
        // Same as setConditions: the result type cache is reallocated and must be refilled by
        // getValueType.
        resultTypes = new int[results != null ? results.length : 0];
    }

    /**
     * Sets the <em>default expression</em> for a <em>select</em> statement. The
     * default expression is the result expression returned, if the value to check
     * does not apply to any of the cases in the <em>select</em> statement.
     * @param defaultExpr
     */
    public void setDefaultExpr(Formula defaultExpr) {
        this.defaultExpr = defaultExpr;
    }

    /**
     * Collects the formula references of all sub-expressions.
     * @return the references or null if there are none
     */
    public FormulaReference[] getChildren() {
        List<FormulaReference> refs = new ArrayList<FormulaReference>();
        // References are gathered from the single expressions first, then from the results and
        // conditions arrays.
        collectNodes(condition, refs);
        collectNodes(thenExpr, refs);
        collectNodes(elseExpr, refs);
        collectNodes(defaultExpr, refs);
        collectNodes(results, refs);
        collectNodes(conditions, refs);
        if (refs.size() > 0) {
            return refs.toArray(new FormulaReference[refs.size()]);
        }
        // Null rather than an empty array when no sub-expression holds a reference.
        return null;
    }
}
