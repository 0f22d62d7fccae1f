/*
 * Evaluates the formula language's FOR, WHILE and the four DO loop forms as one syntax-tree node
 * whose active parts depend on the loop type. A parser-side caller fills the parts through the
 * setters, and eval then runs the body against the shared EvalContext, registering itself as the
 * context's loop formula. An exit request made through setExitRequested during the body ends the
 * loop after the current pass. Type checking, context checks, evaluate-time lookup, optimization
 * and referencing are each forwarded to the parts the node holds.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.ReportException;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * for (initial; limit; step) body, while(condition) body, or do body while(condition) or do body until(condition).
 */
public class ForStatement extends FormulaNode implements Serializable {

    /**
     * Selects which parts are used: FOR uses initial, limit, step and variable, while WHILE and DO
     * use condition.
     */
    public enum LoopType {
        DO, WHILE, FOR
    }

    /**
     * Loop test for WHILE and DO; it must evaluate to a Boolean, and a null result ends the loop.
     */
    private Formula condition;

    private Formula body;

    private Formula initial;

    private Formula limit;

    private Formula step;

    private final LoopType type;

    /**
     * Counter variable for FOR; eval writes its start value and each stepped value into it through
     * Assignment nodes.
     */
    private Variable variable;

    /**
     * Checked after each body pass and reset to false before returning, so the same node can run
     * again later.
     */
    private boolean exitRequested;

    /**
     * Chooses the DO form: 0 is do while, 1 is do until, 2 is loop while and 3 is loop until; the
     * default -1 runs nothing in eval.
     */
    private int loopKind = -1;

    /**
     * Filled only by setPosition; the constructor passes its position to the superclass and leaves
     * this field unset.
     */
    private SourceSpan position;

    /**
     * Create a node for the for statement.
     * 
     * @param type
     *            the type of the statement
     * @param position
     *            the source position
     */
    public ForStatement(LoopType type, SourceSpan position) {
        super(position);
        this.type = type;
        this.exitRequested = false;
    }

    /**
     * Always returns true; the loop is run for its side effects on variables and the context.
     */
    @Override
    public Object eval(EvalContext context) throws ReportException {
        // register this loop and evaluate its body as the current formula
        context.setLoopFormula(this);
        context.setCurrentFormula(body);
        double dstep;
        double dlimit;
        switch (type) {
        case FOR:
            // The limit formula's value, truncated to an int, becomes the bound the counter is
            // compared with; a non-number leaves the bound at 1.
            Object limiter = limit.eval(context);

            double start = 1;
            if (limiter instanceof Number) {
                start = ((Number)limiter).intValue();
            }

            dstep = 1;
            if (step != null) {
                limiter = step.eval(context);
                if (limiter instanceof Number) {
                    dstep = ((Number)limiter).doubleValue();
                }
            }

            // The initial formula's value becomes the counter's start; a non-number starts at 0.
            limiter = initial.eval(context);
            dlimit = 0;
            if (limiter instanceof Number) {
                dlimit = ((Number)limiter).doubleValue();
            }
            // assign initial value to variable
            double valueType = ((Number)new Assignment(variable, new ConstantFormula(new Double(dlimit), 6, position), position).eval(context)).doubleValue();
            // For initial 1, limit 3, step 1 the body runs with the variable at 1, 2 and 3, and
            // the variable ends at 4.
            if (dstep > 0) {
                // The next counter is computed from the variable's value read after the body, so
                // assignments to the variable inside the body change how many passes run.
                for (double i = valueType; i <= start; i = valueType + dstep) {
                    context.setPosition(position);
                    // TODO protocol loop
                    body.eval(context);
                    if (exitRequested) {
                        exitRequested = false;
                        return true;
                    }
                    valueType = ((Number)variable.getValue(context)).doubleValue();
                    
                    // Rounds to 12 decimal places so repeated fractional steps do not drift, e.g.
                    // 0.1 + 0.2 is stored as 0.3 instead of 0.30000000000000004.
                    final double valueType2 = Math.round((valueType + dstep) * 1_000_000_000_000D) / 1_000_000_000_000D;
                    ((Number)new Assignment(variable, new ConstantFormula(new Double(valueType2), 6, position), position).eval(context)).doubleValue();
                }
                return true;
            }
            // A zero or negative step counts downward while the counter stays at or above the
            // bound, without the rounding used above.
            for (double i = valueType; i >= start; i = valueType + dstep) {
                // TODO protocol loop
                body.eval(context);
                if (exitRequested) {
                    exitRequested = false;
                    return true;
                }
                valueType = ((Number)variable.getValue(context)).doubleValue();
                
                final double valueType2 = valueType + dstep;
                ((Number)new Assignment(variable, new ConstantFormula(new Double(valueType2), 6, position), position).eval(context)).doubleValue();
            }
            // TODO if continue is imlemented, need to clear flag here
            return true;
        case WHILE:
            limiter = condition.eval(context);
            while (limiter != null && (Boolean)limiter) {
                context.setPosition(position);
                // TODO protocol loop
                body.eval(context);
                if (exitRequested) {
                    exitRequested = false;
                    return true;
                }
                limiter = condition.eval(context);
            }
            return true;
        case DO:
            switch (loopKind) {
            // Forms 0 and 1 test the condition before the body, so the body may never run.
            case 0: // do while ... loop
                limiter = condition.eval(context);
                while (limiter != null && (Boolean)limiter) {
                    context.setPosition(position);
                    // TODO protocol loop
                    body.eval(context);
                    if (exitRequested) {
                        exitRequested = false;
                        return true;
                    }
                    limiter = condition.eval(context);
                }
                break;
            case 1: // do until ... loop
                limiter = condition.eval(context);
                while (limiter != null && !((Boolean)limiter)) {
                    context.setPosition(position);
                    // TODO protocol loop
                    body.eval(context);
                    if (exitRequested) {
                        exitRequested = false;
                        return true;
                    }
                    limiter = condition.eval(context);
                }
                break;
            // Forms 2 and 3 test the condition after the body, so the body runs at least once.
            case 2: // do ... loop while
                do {
                    context.setPosition(position);
                    // TODO protocol loop
                    body.eval(context);
                    if (exitRequested) {
                        exitRequested = false;
                        return true;
                    }
                    limiter = condition.eval(context);
                } while (limiter != null && ((Boolean)limiter));
                break;
            case 3: // do ... loop until
                do {
                    context.setPosition(position);
                    // TODO protocol loop
                    body.eval(context);
                    if (exitRequested) {
                        exitRequested = false;
                        return true;
                    }
                    limiter = condition.eval(context);
                } while (limiter != null && !((Boolean)limiter));
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    public int getValueType(EvalContext context) throws ReportException {
        // pre-set type for variable
        if (variable != null && variable.getValueType(context) == 0) {
            // A variable whose type is still 0 takes the type of the initial formula before any
            // check runs.
            variable.setValueType(initial.getValueType(context), context);
        }

        switch (type) {
        case FOR:
            // FOR reports type 8 only when initial, limit, step and body are all present and none
            // has the unknown type -1.
            if (initial == null || initial.getValueType(context) == -1) {
                return -1;
            }
            if (limit == null || limit.getValueType(context) == -1) {
                return -1;
            }
            if (step == null || step.getValueType(context) == -1) {
                return -1;
            }
            if (body == null || body.getValueType(context) == -1) {
                return -1;
            }
            return 8;
        case WHILE:
        case DO:
            if (condition == null || condition.getValueType(context) == -1) {
                return -1;
            }
            // WHILE and DO need a condition of type 8; any other known type throws
            // FunctionTypeRequired naming the condition.
            if (condition.getValueType(context) != 8) {
                throw FormulaException.create(ErrorCode.FunctionTypeRequired, position, "do/while", "Boolean expression", condition);
            }
            if (body == null || body.getValueType(context) == -1) {
                return -1;
            }
            return 8;
        default:
            return -1;
        }
    }

    @Override
    public void checkContext(EvalContext context, int valueType) throws ReportException {
        // Forwards the same value type to every part that is set, whatever the loop type.
        if (condition != null) {
            condition.checkContext(context, valueType);
        }
        if (body != null) {
            body.checkContext(context, valueType);
        }
        if (initial != null) {
            initial.checkContext(context, valueType);
        }
        if (limit != null) {
            limit.checkContext(context, valueType);
        }
        if (step != null) {
            step.checkContext(context, valueType);
        }
    }

    @Override
    public int getEvaluateTime(EvalContext context) throws ReportException {
        // The result is the latest evaluate time among the parts the loop type uses.
        int evalTime = 0;
        // get most times
        if (body != null) {
            evalTime = body.getEvaluateTime(context);
        }
        switch (type) {
        case FOR:
            int x = 0;
            int y = 0;
            int z = 0;
            if (initial != null) {
                x = initial.getEvaluateTime(context);
            }
            if (limit != null) {
                y = limit.getEvaluateTime(context);
            }
            if (step != null) {
                z = step.getEvaluateTime(context);
            }
            // For example, initial 0, limit 1, step 0 and body 2 yield 2.
            return Math.max(Math.max(x, y), Math.max(z, evalTime));
        case WHILE:
        case DO:
            x = 0;
            if (condition != null) {
                x = condition.getEvaluateTime(context);
            }
            if (x > evalTime) {
                evalTime = x;
            }
            return evalTime;
        default:
            return 0;
        }
    }

    @Override
    public String toString() {
        switch (type) {
        case FOR:
            return "FOR(" + initial + "," + limit + "," + step + "," + body + ")";
        case WHILE:
            return "WHILE(" + condition + "," + body + ")";
        case DO:
            return "DO(" + condition + "," + body + ")";
        default:
            return super.toString();
        }
    }

    @Override
    public String toSql(EvalContext context, Database database, boolean addQuotes, boolean nullAsInvalid) throws ReportException {
        // Loops have no SQL form, so this always throws.
        throw FormulaCalendar.notSupportedInSql();
    }

    @Override
    public Formula optimize(EvalContext context) throws ReportException {
        // optimize all arguments
        switch (type) {
        // The FOR branch replaces initial, limit and step with their optimized forms but leaves
        // the body as it is.
        case FOR:
            initial = initial.optimize(context);
            limit = limit.optimize(context);
            step = step.optimize(context);
            break;
        case WHILE:
            setCondition(condition.optimize(context));
            body = body.optimize(context);
            break;
        case DO:
            setCondition(condition.optimize(context));
            body = body.optimize(context);
            break;
        default:
            break;
        }
        // The node itself is kept; only its parts are replaced.
        return this;
    }

    @Override
    public void setReferencing(EvalContext context) throws ReportException {
        // set referencing for all arguments
        if (condition != null) {
            condition.setReferencing(context);
        }
        if (body != null) {
            body.setReferencing(context);
        }
        if (initial != null) {
            initial.setReferencing(context);
        }
        if (limit != null) {
            limit.setReferencing(context);
        }
        if (step != null) {
            step.setReferencing(context);
        }
    }

    /**
     * @param condition
     *            the condition to set
     */
    public void setCondition(Formula condition) {
        this.condition = condition;
    }

    /**
     * @param body
     *            the body to set
     */
    public void setBody(Formula body) {
        this.body = body;
    }

    /**
     * @param initial
     *            the initial to set
     */
    public void setInitial(Formula initial) {
        this.initial = initial;
    }

    /**
     * @param limit
     *            the limit to set
     */
    public void setLimit(Formula limit) {
        this.limit = limit;
    }

    /**
     * @param step
     *            the step to set
     */
    public void setStep(Formula step) {
        this.step = step;
    }

    /**
     * @param variable
     *            the variable to set
     */
    public void setVariable(Variable variable) {
        this.variable = variable;
    }

    /**
     * @param exit
     *            whether the loop should be left
     */
    public void setExitRequested(boolean exit) {
        // Called with true while the body runs to make eval leave the loop after the current body
        // pass.
        this.exitRequested = exit;
    }

    /**
     * @param loopKind
     *            the loopKind to set
     */
    public void setLoopKind(int loopKind) {
        this.loopKind = loopKind;
    }

    @Override
    public SourceSpan getPosition() {
        return position;
    }

    @Override
    public void setPosition(SourceSpan position) {
        this.position = position;
    }

    @Override
    public String getTypeString() {
        switch (type) {
        case WHILE:
            return "WHILE";
        case DO:
            switch (loopKind) {
            case 0:
                return "DO WHILE ... LOOP";
            case 1:
                return "DO UNTIL ... LOOP";
            case 2:
                return "DO ... LOOP WHILE";
            // Kind 3 and any unset kind both report the loop-until form.
            default:
                return "DO ... LOOP UNTIL";
            }
        default:
            return "FOR";
        }
    }

    @Override
    public FormulaReference[] getChildren() {
        List<FormulaReference> children = new ArrayList<>();
        collectNodes(condition, children);
        collectNodes(body, children);
        collectNodes(initial, children);
        collectNodes(limit, children);
        collectNodes(step, children);
        collectNodes(variable, children);
        // Returns null rather than an empty array when no part was collected.
        if (children.size() > 0) {
            return children.toArray(new FormulaReference[children.size()]);
        }
        return null;
    }

}
