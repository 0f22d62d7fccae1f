/*
 * Builds the formula tree node for an assignment to a Variable in one of three modes: WERT stores
 * a value, REDIM resizes an array, and ARRAY writes one element or a whole array. getValueType
 * reconciles the target type with the value type, writes the agreed type into cachedType and sets
 * typeChecked. simplify runs that check unless it has already run, then optimizes the child
 * expressions. eval evaluates valueExpr with cachedType, checks the runtime value against the
 * target type through checkValue, and writes through the Variable. In Basic syntax, prepareTarget
 * first gives an untyped target the type of the assigned expression.
 */
package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaEnvironment;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ValueTypes;
import com.inet.report.formula.number.NumberOps;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

public class AssignmentNode extends Expression implements Serializable {
    private Variable target;
    private Evaluable valueExpr;
    /**
     * Last value produced by eval in WERT or ARRAY mode; copy carries it over to the new node.
     */
    private Object value;
    private AssignMode mode;
    private boolean preserve;
    private Evaluable indexExpr;
    private FormulaEnvironment position;
    /**
     * Integer.MIN_VALUE means no type has been computed yet; getValueType relies on this when
     * valueExpr is null.
     */
    private int cachedType = Integer.MIN_VALUE;
    /**
     * Set by getValueType so that simplify does not repeat the full type check.
     */
    private boolean typeChecked = false;

    /**
     * The constructor that is called picks the mode; eval, getValueType and toString branch on it.
     */
    private enum AssignMode {
        WERT,
        REDIM,
        ARRAY;
    }

    public AssignmentNode(Variable variable, Evaluable valueExpr, FormulaEnvironment position) {
        super(position);
        this.mode = AssignMode.WERT;
        this.target = variable;
        this.valueExpr = valueExpr;
        this.position = position;
    }

    /**
     * In REDIM mode valueExpr is the new array length, and preserve keeps the old elements that
     * still fit.
     */
    public AssignmentNode(Variable variable, Evaluable valueExpr, boolean preserve, FormulaEnvironment position) {
        this(variable, valueExpr, position);
        this.mode = AssignMode.REDIM;
        this.preserve = preserve;
    }

    /**
     * indexExpr may be null; eval then assigns the whole array when the value is an Object[].
     */
    public AssignmentNode(Variable variable, Evaluable valueExpr, Evaluable indexExpr, FormulaEnvironment position) {
        this(variable, valueExpr, position);
        this.mode = AssignMode.ARRAY;
        this.indexExpr = indexExpr;
    }

    /**
     * Returns true only in Basic syntax when the target type is -1 or 0. In that case the target
     * takes the expression type, and checkValue accepts the value without further checks.
     */
    private boolean prepareTarget(EvalContext context) throws ReportException {
        if (this.target == null || context == null || !context.isBasicSyntax()) {
            return false;
        }
        int targetType = this.target.getValueType(context);
        if (targetType != -1 && targetType != 0) {
            return false;
        }
        // in Basic syntax an untyped variable takes the type of the assigned expression
        this.target.setValueType(this.valueExpr.getValueType(context), context);
        return true;
    }

    /**
     * Recursive runtime check: null always passes, and container values are checked element by
     * element against the element type. A mismatch is reported and yields false.
     */
    private boolean checkValue(int targetTypeInt, Object value, EvalContext context) throws ReportException {
        if (value == null) {
            return true;
        }
        if (prepareTarget(context)) {
            return true;
        }
        // the element type is obtained by removing the range array (384), array (256) or range (128) flag
        if (ValueTypes.isRangeArray(targetTypeInt)) {
            // A range array must be an Object[] of FormulaRange, and both bounds of each range are
            // checked. For example, target type 390 gives element type 390 - 384 = 6.
            boolean b = true;
            for (int i = 0; i < ((Object[]) value).length; i++) {
                targetTypeInt = this.target.getValueType(context) - 384;
                b &= checkValue(targetTypeInt, (((FormulaRange) ((Object[]) value)[i]).getFrom()), context) && checkValue(targetTypeInt, (((FormulaRange) ((Object[]) value)[i]).getTo()), context);
            }
            if (b) {
                return true;
            }
        } else if (ValueTypes.isArray(targetTypeInt)) {
            // A single value assigned to an array-typed target is wrapped in a one-element array,
            // so the per-element loop below also covers it.
            if (!(value instanceof Object[])) {
                Object[] values = new Object[1];
                values[0] = value;
                value = values;
            }
            boolean b = true;
            for (int i = 0; i < ((Object[]) value).length; i++) {
                b &= checkValue(this.target.getValueType(context) - 256, ((Object[]) value)[i], context);
            }
            if (b) {
                return true;
            }
        } else if (ValueTypes.isRange(targetTypeInt)) {
            boolean b = true;
            targetTypeInt = this.target.getValueType(context) - 128;
            // A range target accepts either an array of FormulaRange or a single FormulaRange.
            if (value instanceof Object[]) {
                for (int i = 0; i < ((Object[]) value).length; i++) {
                    b &= checkValue(targetTypeInt, (((FormulaRange) ((Object[]) value)[i]).getFrom()), context) && checkValue(targetTypeInt, (((FormulaRange) ((Object[]) value)[i]).getTo()), context);
                }
            } else {
                b &= checkValue(targetTypeInt, (((FormulaRange) value).getFrom()), context) && checkValue(targetTypeInt, (((FormulaRange) value).getTo()), context);
            }
            if (b) {
                return true;
            }
        } else {
            switch (targetTypeInt) {
                // Type 6 rejects non-numbers and currency numbers, then falls through to case 7,
                // which accepts any Number.
                case 6:
                    if (!(value instanceof Number) || NumberOps.isCurrency(value)) {
                        break;
                    }
                case 7:
                    if (value instanceof Number) {
                        return true;
                    }
                    break;
                case 8:
                    if (value instanceof Boolean) {
                        return true;
                    }
                    break;
                case 9:
                    if (value instanceof Date) {
                        return true;
                    }
                    break;
                case 10:
                    if (value instanceof Time) {
                        return true;
                    }
                    break;
                case 11:
                    if (value instanceof String) {
                        return true;
                    }
                    break;
                // java.sql.Date and java.sql.Time both extend java.util.Date, so type 15 also
                // accepts values of types 9 and 10.
                case 15:
                    if (value instanceof java.util.Date) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        // Every rejected case reaches this line, and the error names the target's full type rather
        // than the element type.
        AstErrors.reportTypeMismatch(this.target.getValueType(context), value, this);
        return false;
    }

    @Override
    public Object eval(EvalContext context) throws ReportException {
        // Under null behavior 2, a missing target or value expression fails before any evaluation
        // or type change.
        if (context.getNullBehavior() == 2) {
            if (this.target == null) {
                throw CodedFormulaException.create(ErrorCode.NullValueOccurred, AstErrors.positionOf(this.target, this.position));
            }
            if (this.valueExpr == null) {
                throw CodedFormulaException.create(ErrorCode.NullValueOccurred, AstErrors.positionOf(this.valueExpr, this.position));
            }
        }
        prepareTarget(context);
        switch (this.mode) {
            case WERT:
                // cachedType carries the widened type chosen by getValueType, for example 7 when a
                // type 6 value goes into a type 7 variable.
                this.value = AstErrors.evaluate(this.valueExpr, this.position, this.cachedType, context);
                if (checkValue(this.target.getValueType(context), this.value, context)) {
                    this.target.setValue(this.value, context);
                    return this.value;
                }
                // A failed type check was reported and leaves the target unchanged.
                return null;
            case REDIM:
                break;
            case ARRAY:
                this.value = AstErrors.evaluate(this.valueExpr, this.position, this.cachedType, context);
                // An element is written when an index is given or the value is not an array.
                // Without an index, an array value replaces the whole variable.
                if (!(this.value instanceof Object[]) || this.indexExpr != null) {
                    if (this.indexExpr == null) {
                        throw FormulaException.create(ErrorCode.ArrayIndexReq, this.position);
                    }
                    // Formula indices are 1-based: index 1 goes to slot 0, and index 0 becomes -1
                    // and is reported as out of bounds with the number 0.
                    int index = ((Number) this.indexExpr.eval(context)).intValue() - 1;
                    if (index < 0) {
                        throw FormulaException.create(ErrorCode.ArrayIndexOOB, this.position, Integer.valueOf(index + 1));
                    }
                    // When the stored array is too short, initArray is called once and the length
                    // is checked again before the write.
                    if (this.target.getValue(context) != null && ((Object[]) this.target.getValue(context)).length - 1 < index) {
                        this.target.initArray(context);
                        if (this.target.getValue(context) != null && ((Object[]) this.target.getValue(context)).length - 1 < index) {
                            throw FormulaException.create(ErrorCode.ArrayIndexOOB, this.position, Integer.valueOf(index + 1));
                        }
                    }
                    ((Object[]) this.target.getValue(context))[index] = this.value;
                    return this.value;
                }
                this.target.setValue(this.value, context);
                return this.value;
            default:
                return null;
        }
        // Only REDIM breaks out of the switch. The current length is read before the array is
        // replaced so that preserve can copy from it.
        int dim1 = ((Object[]) this.target.getValue(context)).length;
        // For example, a current length of 5 and a new length of 3 with preserve copies 3
        // elements; a new length of 8 copies 5 and leaves 3 nulls.
        int dim = ((Number) AstErrors.evaluate(this.valueExpr, this.position, this.cachedType, context)).intValue();
        // A new length of zero or less is rejected before any array is allocated.
        if (dim <= 0) {
            throw new NumberFormatException("array dimension negative" + dim);
        }
        Object[] v = new Object[dim];
        if (this.preserve) {
            System.arraycopy(this.target.getValue(context), 0, v, 0, Math.min(dim1, dim));
            this.target.setValue(v, context);
        } else {
            this.target.setValue(v, context);
            Evaluable indexEval = this.target.getDimension(context);
            this.target.setDimension(this.valueExpr, context);
            this.target.initArray(context);
            this.target.setDimension(indexEval, context);
        }
        return this.target.getValue(context);
    }

    @Override
    public int getValueType(EvalContext context) throws ReportException {
        if (this.target == null) {
            throw AstErrors.createException(ErrorCode.VariableRequired, this);
        }
        // A null valueExpr is allowed only when a copy has already carried a computed cachedType.
        if (this.valueExpr == null && this.cachedType == Integer.MIN_VALUE) {
            throw AstErrors.createException(ErrorCode.ExpressionRequired, this);
        }
        prepareTarget(context);
        this.typeChecked = true;
        int wanttype = this.target.getValueType(context);
        this.target.checkDeclaration(context);
        int thistype;
        if (this.valueExpr != null) {
            thistype = this.valueExpr.getValueType(context);
            this.cachedType = thistype;
        } else {
            thistype = this.cachedType;
        }
        switch (this.mode) {
            case WERT:
                // A typed target (not 0, -1 or 16384) must get the same type or an allowed
                // widening. The widened type goes into cachedType so that eval uses it.
                if (wanttype != 0 && wanttype != -1 && wanttype != 16384) {
                    if (wanttype == thistype) {
                        return wanttype;
                    }
                    if (wanttype == 7 && thistype == 6) {
                        this.cachedType = 7;
                        return 7;
                    }
                    // A type 15 target also takes values of type 9 or 10.
                    if (wanttype == 15 && (thistype == 10 || thistype == 9)) {
                        this.cachedType = 15;
                        return 15;
                    }
                    // For two array types the element types are compared with the same widenings,
                    // and thistype 256 (array flag with no element type) is accepted.
                    if (ValueTypes.isArray(wanttype) && ValueTypes.isArray(thistype)) {
                        if (wanttype - 256 == 7 && thistype - 256 == 6) {
                            this.cachedType = 263;
                            return 263;
                        } else if (wanttype - 256 == thistype - 256 || thistype == 256
                                || wanttype - 256 == 15 && (thistype - 256 == 10 || thistype - 256 == 9)) {
                            this.cachedType = wanttype;
                            return wanttype;
                        }
                    } else if ((!ValueTypes.isArray(wanttype) || wanttype - 256 != thistype) && (wanttype - 256 != 7 || thistype != 6)) {
                        if (ValueTypes.isRange(wanttype)) {
                            if (wanttype - 128 == 7 && thistype - 128 == 6) {
                                this.cachedType = wanttype;
                                return wanttype;
                            } else if (wanttype - 128 == 15 && (thistype - 128 == 9 || thistype - 128 == 10)) {
                                this.cachedType = wanttype;
                                return wanttype;
                            }
                        }
                    } else {
                        this.cachedType = wanttype;
                        return wanttype;
                    }
                    // Any combination not accepted above ends in this error.
                    throw AstErrors.createException(ErrorCode.ArrayRangeTypeRequired, this.valueExpr, ValueTypes.getValueTypeString(this.target.getValueType(context)));
                }
                // An untyped target adopts the expression type, and that type is the result.
                this.target.setValueType(thistype, context);
                return thistype;
            case REDIM:
                // REDIM reports the target type; the type of the length expression is not checked
                // here.
                this.cachedType = wanttype;
                return wanttype;
            case ARRAY:
                // In ARRAY mode the index must have type 6, and the value must match the element
                // type exactly, without any widening.
                if (this.indexExpr != null && this.indexExpr.getValueType(context) != 6) {
                    throw AstErrors.createException(ErrorCode.ArrayIndexMustBeNumeric, this.indexExpr);
                } else if (ValueTypes.isArray(wanttype)) {
                    if (thistype != wanttype - 256) {
                        throw AstErrors.createException(ErrorCode.ArrayValueRequired, this, ValueTypes.getValueTypeString(wanttype - 256) + "is required.");
                    }
                    return thistype;
                } else {
                    throw AstErrors.createException(ErrorCode.IndexWithoutArray, this.valueExpr);
                }
            default:
                return -1;
        }
    }

    @Override
    public void checkContext(EvalContext context, int contextlevel) throws ReportException {
        if (this.valueExpr != null) {
            this.valueExpr.checkContext(context, contextlevel);
        }
    }

    @Override
    public int getEvaluateTime(EvalContext context) throws ReportException {
        int cost = 0;
        int subCost = 0;
        int indexCost = 0;
        if (this.target != null) {
            cost = this.target.getEvaluateTime(context);
        }
        if (this.valueExpr != null) {
            subCost = this.valueExpr.getEvaluateTime(context);
        }
        if (this.indexExpr != null) {
            indexCost = this.indexExpr.getEvaluateTime(context);
        }
        return Math.max(Math.max(cost, subCost), indexCost);
    }

    @Override
    public String toString() {
        switch (this.mode) {
            case WERT:
                return "(" + this.target + " := " + this.valueExpr + ")";
            case REDIM:
                return "(" + this.target + " := DIM " + this.valueExpr + ":" + this.preserve + ")";
            case ARRAY:
                return "(" + this.target + "[" + this.indexExpr + "] := " + this.valueExpr + ")";
            default:
                return super.toString();
        }
    }

    @Override
    public String toSql(EvalContext context, SqlSyntax syntax, boolean parseFields, boolean parseCommands) throws ReportException {
        throw AstErrors.toSqlNotSupported(getPosition());
    }

    @Override
    Evaluable simplify(EvalContext context) throws ReportException {
        if (this.typeChecked || context.isTypeCheckSkipped()) {
            prepareTarget(context);
        } else {
            getValueType(context);
        }
        this.valueExpr = this.valueExpr.optimize(context);
        if (this.indexExpr != null) {
            this.indexExpr = this.indexExpr.optimize(context);
        }
        return this;
    }

    @Override
    Expression copy() {
        AssignmentNode newNode = new AssignmentNode(this.target, this.valueExpr, this.indexExpr, this.position);
        newNode.preserve = this.preserve;
        newNode.cachedType = this.cachedType;
        newNode.mode = this.mode;
        newNode.typeChecked = this.typeChecked;
        newNode.value = this.value;
        return newNode;
    }

    @Override
    public void setReferencing(EvalContext context) throws ReportException {
        if (this.target != null) {
            this.target.setReferencing(context);
        }
        if (this.valueExpr != null) {
            this.valueExpr.setReferencing(context);
        }
        if (this.indexExpr != null) {
            this.indexExpr.setReferencing(context);
        }
    }

    @Override
    public FormulaEnvironment getPosition() {
        return this.position;
    }

    @Override
    public void setPosition(FormulaEnvironment position) {
        this.position = position;
    }

    public Variable getTarget() {
        return this.target;
    }

    public Evaluable getValueExpr() {
        return this.valueExpr;
    }

    @Override
    public FormulaElement[] getChildren() {
        List<FormulaElement> elements = new ArrayList();
        elements.add(this.target);
        if (this.valueExpr instanceof FormulaElement) {
            elements.add((FormulaElement) this.valueExpr);
        }
        if (this.indexExpr instanceof FormulaElement) {
            elements.add((FormulaElement) this.indexExpr);
        }
        return (FormulaElement[]) elements.toArray(new FormulaElement[elements.size()]);
    }
}
