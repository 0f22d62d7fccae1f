/*
 * Wraps an inner formula, optionally bound to a variable name, and delegates context checks,
 * evaluate time, referencing, optimization and SQL conversion to it. Evaluation returns the inner
 * result converted to the cached value type, or a default of that type when there is no inner
 * formula; an assigned variable of that name overrides either. valueType caches the type, with
 * Integer.MIN_VALUE meaning unknown. createSqlResult splits the inner formula at operator 112,
 * converts each part to SQL, and narrows this node's inner formula to the parts that failed with
 * error -150.
 */
package com.inet.report.formula;

import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.formula.userfunctions.AbortException;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * Formula mit Name
 */
public class NamedFormula extends FormulaNode
{
    private Formula innerFormula;

    /**
     * Integer.MIN_VALUE marks the type as unknown; it is set by setValueType or cached by
     * getValueType.
     */
    private int valueType = Integer.MIN_VALUE;

    /**
     * Makes optimize run only once; it is set after the inner formula has been optimized.
     */
    private boolean optimized = false;

    /**
     * When set, eval and getValueType use this declaration instead of looking one up in the
     * context.
     */
    private VariableDeclaration localVariable;

    /**
     * Null for the copies made in createSqlResult, which makes eval skip the variable override.
     */
    private final String variableName;

    public NamedFormula(SourceSpan position, String inVariableName)
    {
        super(position);
        this.variableName = inVariableName;
    }

    public void setFormula(Formula inFormula)
    {
        this.innerFormula = inFormula;
    }

    @Override
    public void checkContext(EvalContext ctx, int evaluateTime) throws ReportException
    {
        if (innerFormula != null)
        {
            innerFormula.checkContext(ctx, evaluateTime);
        }
    }

    @Override
    public Object eval(final EvalContext context) throws ReportException
    {
        Object value = null;
        if (innerFormula != null)
        {
            // The context's result is saved and restored in finally, so evaluating the inner
            // formula leaves the context's result as it was, even on error.
            Object oldResult = context.getResult(true);
            try
            {
                // Converts the inner result to the cached valueType; if one of the two caught
                // exceptions is thrown, value stays null.
                value = FormulaCalendar.evalAsType(innerFormula, getPosition(), valueType, context);
            }
            catch (ErrorFactory e)
            {
                // An ErrorFactory failure is logged at info level, naming the formula field or
                // "(unnamed formula)"; an AbortException is dropped without logging.
                BaseUtils
                    .info(LocalizedMessages.getMsg(ErrorCode.WarningOnNullAbort.name(),
                                                   context.getFormulaField() != null ? context.getFormulaField().getName() : "(unnamed formula)"));
            }
            catch (AbortException e)
            {
                // do nothing
            }
            finally
            {
                context.setResult(oldResult);
            }
        }
        else if (valueType != Integer.MIN_VALUE)
        {
            // Inside a loop, null is returned at once, skipping both the default and the variable
            // lookup.
            if (context.isInLoop())
            {
                return null;
            }
            // Without an inner formula but with a known type, the result starts as that type's
            // default value.
            value = FormulaCalendar.defaultValue(valueType, getPosition(), true, context);
        }

        // An assigned variable replaces the computed value; an unassigned or missing one throws
        // MissingFormulaAssignment in strict mode and otherwise leaves the value as it is.
        if (variableName != null)
        {
            VariableDeclaration dec;
            if (localVariable != null)
            {
                dec = localVariable;
            }
            else
            {
                dec = context.getLocalVariables().find(variableName);
            }
            if (dec != null && dec.isAssigned())
            {
                value = dec.getValue(context);
            }
            else if (context.isStrictMode())
            {
                throw ReportExceptionFactory.createReportException(ErrorCode.MissingFormulaAssignment);
            }
        }
        if (value == FormulaReference.sentinel || value == ConstantFormula.defaultInstance)
        {
            // special objects that should not be returned
            value = null;
        }
        return value;
    }

    @Override
    public int getEvaluateTime(EvalContext context) throws ReportException
    {
        // Without an inner formula the evaluate time is 0.
        if (innerFormula != null)
        {
            return innerFormula.getEvaluateTime(context);
        }
        else
        {
            return 0;
        }
    }

    @Override
    public int getValueType(EvalContext context) throws ReportException
    {
        // Outside strict mode a known type comes straight from the cache; strict mode always
        // recomputes it.
        if (valueType != Integer.MIN_VALUE && !context.isStrictMode())
        {
            return valueType;
        }
        if (innerFormula != null)
        {
            valueType = innerFormula.getValueType(context);
        }
        else
        {
            // With no inner formula the type is 11, which getTypeName names "String".
            valueType = 11;
        }
        // While calculating, the type comes from a referenced variable, either localVariable or
        // the context variable named "formula" rather than variableName; in strict mode a missing
        // or unreferenced one throws MissingFormulaAssignment.
        if (context.isCalculating())
        {
            VariableDeclaration decl;
            if (localVariable != null)
            {
                decl = localVariable;
            }
            else
            {
                decl = context.getLocalVariables().find("formula");
            }

            if (decl != null && decl.isReferenced())
            {
                valueType = decl.getValueType(context);
            }
            else if (context.isStrictMode())
            {
                // Cleared before throwing, so the cache does not keep a type that could not be
                // confirmed.
                valueType = Integer.MIN_VALUE;
                throw FormulaException.create(ErrorCode.MissingFormulaAssignment, new SourceSpan(0, 0, 1, 0));
            }
        }
        return valueType;
    }

    public void setValueType(int valueType)
    {
        this.valueType = valueType;
    }

    @Override
    public Formula optimize(EvalContext context) throws ReportException
    {
        if (optimized)
        {
            return this;
        }
        // With a non-zero null behavior, an unknown type is computed and cached first, while the
        // inner formula is still unoptimized.
        if (valueType == Integer.MIN_VALUE && context.getNullBehavior() != 0)
        {
            getValueType(context);
        }
        if (innerFormula != null)
        {
            // The optimized inner formula replaces the original one.
            innerFormula = innerFormula.optimize(context);
        }
        optimized = true;
        return this;
    }

    @Override
    public void setReferencing(EvalContext context) throws ReportException
    {
        if (innerFormula != null)
        {
            innerFormula.setReferencing(context);
        }
    }

    @Override
    public String toSql(EvalContext context, Database db, boolean rightSideFormula, boolean allowArray) throws ReportException
    {
        if (innerFormula != null)
        {
            return innerFormula.toSql(context, db, rightSideFormula, allowArray);
        }
        else
        {
            // No inner formula gives an empty SQL string.
            return "";
        }
    }

    @Override
    public ToSQLResult createSqlResult(EvalContext context, Database db, boolean rightSideFormula, boolean allowArray) throws ReportException
    {
        // The result holds a copy with the current inner formula and no variable name, so the
        // narrowing below changes only this node and not the copy.
        NamedFormula copy = new NamedFormula(getPosition(), null);
        copy.localVariable = localVariable;
        copy.optimized = optimized;
        copy.innerFormula = innerFormula;
        copy.valueType = valueType;
        ToSQLResult result = new ToSQLResult(db, copy);

        if (innerFormula != null)
        {
            List<Formula> innerFormulas = new ArrayList<>();
            // E.g. op112(op112(a, b), c) splits into a, b and c, in that order.
            collectConjuncts(innerFormula, innerFormulas);
            if (innerFormulas.size() > 1)
            {
                StringBuilder sqlString = new StringBuilder("(");
                List<Formula> filtered = new ArrayList<>();
                for (Formula f : innerFormulas)
                {
                    try
                    {
                        // Each part is converted on its own and the successes are joined as "(p1)
                        // AND (p2)"; a part failing with -150 is recorded and set aside, and any
                        // other error aborts the whole conversion.
                        String str = f.toSql(context, db, rightSideFormula, allowArray);
                        if (sqlString.length() > 1)
                        {
                            sqlString.append(") AND (");
                        }
                        sqlString.append(str);
                    }
                    catch (ReportException e)
                    {
                        if (e.getErrorCode() == -150)
                        {
                            result.addPartExceptions(e);
                            filtered.add(f);
                        }
                        else
                        {
                            throw e;
                        }
                    }
                }
                sqlString.append(')');
                // The SQL string is set only here, so when every part failed, no SQL is set and
                // the inner formula stays unchanged.
                if (filtered.size() != innerFormulas.size())
                {
                    // nur reduzieren, wenn mindestens ein Teil der Formel uebersetzt werden konnte
                    switch (filtered.size())
                    {
                        case 0:
                            // Formel wird property auf true setzen
                            innerFormula = new ConstantFormula(Boolean.TRUE, 8, new SourceSpan(0, 0, 0, 0));
                            break;
                        case 1:
                            // Formel entspricht einfach dem ersten Element, das nicht uebersetzt werden konnte
                            innerFormula = filtered.get(0);
                            break;
                        default:
                            // Formel wird gebildet als ( filter1 and filter2 and ...)
                            Formula wholeFormula = filtered.get(filtered.size() - 1);
                            // Built from right to left, so filters f1, f2 and f3 give op112(f1,
                            // op112(f2, f3)).
                            for (int i = filtered.size() - 2; i >= 0; i--)
                            {
                                wholeFormula = new Operation(112, filtered.get(i), wholeFormula, new SourceSpan(0, 0, 0, 0));
                            }
                            innerFormula = wholeFormula;
                    }
                    result.setSqlResult(sqlString.toString());
                }
            }
            else
            {
                try
                {
                    // A single part converts as a whole; any ReportException is recorded instead
                    // of thrown, and the inner formula stays unchanged.
                    result.setSqlResult(innerFormula.toSql(context, db, rightSideFormula, allowArray));
                }
                catch (ReportException e)
                {
                    result.addPartExceptions(e);
                }
            }
        }
        return result;
    }

    /**
     * zerlegt Operationen in ihre einzelnen Elemente
     * 
     * @param formula
     * @param result
     */
    private void collectConjuncts(Formula formula, List<Formula> result)
    {
        // Recurses only through operator 112, left before right, so leaves keep their
        // left-to-right order; any other node, including null, is added as it is.
        if (formula instanceof Operation && ((Operation)formula).getOperator() == 112)
        {
            Operation op = (Operation)formula;
            collectConjuncts(op.getLeftOperand(), result);
            collectConjuncts(op.getRightOperand(), result);
        }
        else
        {
            result.add(formula);
        }
    }

    public Formula getFormula()
    {
        return innerFormula;
    }

    @Override
    public String toString()
    {
        // Shows only the inner formula; the variable name is not included.
        return innerFormula != null ? innerFormula.toString() : "null";
    }

    public void setVariable(VariableDeclaration declaration)
    {
        this.localVariable = declaration;
    }

    public boolean isOptimized()
    {
        return optimized;
    }

    @Override
    public FormulaReference[] getChildren()
    {
        // Collects reference nodes from the inner formula through collectNodes and returns null
        // instead of an empty array.
        List<FormulaReference> ref = new ArrayList<>();
        collectNodes((Object)innerFormula, ref);
        if (ref.size() > 0)
        {
            return ref.toArray(new FormulaReference[ref.size()]);
        }
        return null;
    }

}
