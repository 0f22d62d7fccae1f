/*
 * Evaluates, type-checks, optimizes and renders as SQL a single operator node of a formula tree,
 * covering logical, comparison, range, string, arithmetic and subscript operators on up to two
 * operand subtrees. eval computes the result from the operands' runtime values, getValueType
 * checks the operands' integer type codes and derives the result code, and toSql renders the node
 * as an SQL fragment by recursing into the operands' own toSql. getValueType caches both operand
 * codes in recentValueTypeLeft and recentValueTypeRight, and eval, toSql and the string-subscript
 * rewrite read that cache, so it matters whether getValueType has already run. optimizeInternal
 * folds constant subtrees into Objekt nodes by calling eval and getValueType, and simplifies AND,
 * OR, NOT, IN, EQUAL and NOT_EQUAL when only one side is constant. The static helpers in, inArray
 * and inFromTo decide membership, while inArraySql and startswithArraySql build SQL for array
 * operands.
 */
package com.inet.report.formula.ast;

import com.inet.lib.list.IntStringMap;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseMysql;
import com.inet.report.FormulaRange;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaUtils;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.ObjectPool;
import com.inet.report.formula.Position;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Instances keep state between calls: optimizeInternal replaces the operand fields with their
 * optimized forms, getValueType fills the type-code cache, eval writes its latest result to value,
 * and toSql briefly swaps the operation code while it recurses. Two evaluations that share one
 * node therefore share those fields.
 */
public class Operation extends EvaluableBase implements Serializable {

    /**
     * An And operator
     */
    public static final int AND = 112;

    /**
     * An OR operator
     */
    public static final int OR = 109;

    /**
     * An XOR operator
     */
    public static final int XOR = 114;

    /**
     * An EQV operator
     */
    public static final int EQV = 115;

    /**
     * An IMP operator
     */
    public static final int IMP = 116;

    /**
     * A NOT operator
     */
    public static final int NOT = 124;

    /**
     * A like operator
     */
    public static final int LIKE = 132;

    /**
     * A startsWith operator (*) that does search for specific values that prefix another value. e.g. 'test*Value'
     */
    public static final int STARTS_WITH = 133;

    /**
     * A subscript represents the access of a position in a String/Array (objects)
     */
    public static final int SUBSCRIPT = 134;

    /**
     * A in operator
     */
    public static final int IN = 135;

    /**
     * An equal operator
     */
    public static final int EQUAL = 141;

    /**
     * An not equal operator
     */
    public static final int NOT_EQUAL = 142;

    /**
     * An greater than operator
     */
    public static final int GREATER = 143;

    /**
     * An greater than or equal operator
     */
    public static final int GREATER_THAN = 144;

    /**
     * An less than operator
     */
    public static final int LESS = 145;

    /**
     * An less than or equal operator
     */
    public static final int LESS_THAN = 146;

    /**
     * An & operator
     */
    public static final int CONCAT = 150;

    /**
     * No case in eval, getValueType or toSql handles this code. eval returns null for it,
     * getValueType returns -1, and toSql throws the SQL conversion error because OPERATIONS_SF has
     * no entry for it; only getOpString gives it a name.
     */
    public static final int LITERAL = 162;

    /**
     * A TO Operator (10 to 30)
     */
    public static final int TO = 170;

    /**
     * A TO_ Operator (1 TO_ 7) lower bound is inclusive and upper bound is exclusive
     */
    public static final int TO_EXCL_RIGHT = 171;

    /**
     * A _TO Operator (1 _TO 7) lower bound is exclusive and upper bound is inclusive
     */
    public static final int TO_EXCL_LEFT = 172;

    /**
     * A _TO_ Operator (1 _TO_ 7) lower bound is exclusive and upper bound is exclusive
     */
    public static final int TO_EXCL_BOTH = 173;

    /**
     * UP_FROM (>=) Operator (UP_FROM 30) means "bigger than or equal to 30 to infinity"
     */
    public static final int UP_FROM = 174;

    /**
     * UP_FROM_EXCL (>) Operator (UP_FROM_EXCL 30) means "bigger than 30 to infinity"
     */
    public static final int UP_FROM_EXCL = 175;

    /**
     * UP_TO (&lt;=) Operator (UP_TO 30) means "less than or equal to -infinity to 30"
     */
    public static final int UP_TO = 176;

    /**
     * UP_TO_EXCL (&lt;) Operator (UP_TO_EXCL 30) means "less than -infinity to 30"
     */
    public static final int UP_TO_EXCL = 177;

    /**
     * An Subtract operator
     */
    public static final int SUBTRACT = 181;

    /**
     * An ADD operator
     */
    public static final int ADD = 182;

    /**
     * A modulo operator
     */
    public static final int MOD = 190;

    /**
     * A division operator for integers only
     */
    public static final int DIVIDE_INTEGER = 200;

    /**
     * A division operator
     */
    public static final int DIVIDE = 210;

    /**
     * A multiply operator
     */
    public static final int MULTIPLY = 211;

    /**
     * A percentage operator
     */
    public static final int PERCENTAGE = 212;

    /**
     * eval returns the right value unchanged for this code and checks no type at that point.
     * getValueType is where the operand is limited to the codes 0, 1024, 2048, 6 or 7.
     */
    public static final int POSITIVE_VALUE = 220;

    /**
     * A negative value operator '-'
     */
    public static final int NEGATIVE_VALUE = 221;

    /**
     * A $ operator
     */
    public static final int CURRENCY_SYMBOL = 230;

    /**
     * An exponent operator
     */
    public static final int EXPONENT = 240;

    private static final char OPEN_PAR = '(';

    private static final char CLOSE_PAR = ')';

    private static final int[] ALLOWED_STR_EQ_TYPES;

    static {
        ALLOWED_STR_EQ_TYPES = new int[]{8, 7, 9, 15, 10, 11, 6};
        Arrays.sort(ALLOWED_STR_EQ_TYPES);
    }

    /**
     * Maps operator codes to the SQL text used by toSql, inArraySql and checkDateAdjustToSql. Each
     * entry carries its own surrounding spaces, so callers put it directly between two operand
     * strings, as in leftStr + " >= " + rightStr. A code without an entry, such as XOR, EQV, IMP,
     * SUBSCRIPT, MOD, DIVIDE_INTEGER, PERCENTAGE, EXPONENT, LITERAL or the exclusive range forms,
     * is either handled by its own case in toSql or makes toSql throw the SQL conversion error.
     */
    final static IntStringMap OPERATIONS_SF = new IntStringMap();

    static {
        OPERATIONS_SF.put(Operation.OR, " OR ");
        OPERATIONS_SF.put(Operation.AND, " AND ");
        OPERATIONS_SF.put(Operation.NOT, " NOT ");
        OPERATIONS_SF.put(Operation.LIKE, " LIKE ");
        OPERATIONS_SF.put(Operation.STARTS_WITH, " LIKE ");
        // IN maps to BETWEEN because this is toSql's last resort for IN after the array, range and
        // string forms. TO maps to " AND " and TO's SQL has no parentheses, so a right operand
        // whose SQL has the form "a AND b" reads as "(x BETWEEN a AND b)".
        OPERATIONS_SF.put(Operation.IN, " BETWEEN ");
        OPERATIONS_SF.put(Operation.EQUAL, " = ");
        OPERATIONS_SF.put(Operation.NOT_EQUAL, " <> ");
        OPERATIONS_SF.put(Operation.GREATER, " > ");
        OPERATIONS_SF.put(Operation.GREATER_THAN, " >= ");
        OPERATIONS_SF.put(Operation.LESS, " < ");
        OPERATIONS_SF.put(Operation.LESS_THAN, " <= ");
        OPERATIONS_SF.put(Operation.CONCAT, " + ");
        OPERATIONS_SF.put(Operation.TO, " AND ");
        OPERATIONS_SF.put(Operation.SUBTRACT, " - ");
        OPERATIONS_SF.put(Operation.ADD, " + ");
        OPERATIONS_SF.put(Operation.DIVIDE, " / ");
        OPERATIONS_SF.put(Operation.MULTIPLY, " * ");
        // POSITIVE_VALUE and CURRENCY_SYMBOL add no text, so +x renders as "(x)". toSql pairs
        // NEGATIVE_VALUE with a left string of "0", so -x renders as "(0-x)".
        OPERATIONS_SF.put(Operation.POSITIVE_VALUE, "");
        OPERATIONS_SF.put(Operation.NEGATIVE_VALUE, "-");
        OPERATIONS_SF.put(Operation.CURRENCY_SYMBOL, "");
    }

    /**
     * Most branches of eval store their result here before returning it, and the EQUAL/NOT_EQUAL
     * comparison uses it as a working variable; duplicate copies it. Several paths, such as Number
     * + Number, the Time arithmetic and CONCAT, return without writing it, so it can still hold
     * the result of an earlier call.
     */
    private Object value;

    private Evaluable leftOperand;

    private Evaluable rightOperand;

    /**
     * Not final. The constructor may rewrite ADD or SUBTRACT into a unary code. toSql sets it to
     * IN for a moment when EQUAL has a range on the right, and restores it in a finally block.
     */
    private int operation;

    /**
     * Cached type code of the left operand; Integer.MIN_VALUE means it has not been computed yet.
     * getValueType sets both caches together and stores -1 here for the right-only codes, whose
     * left side has no type. toSql's IN case may also fill each cache on its own. eval passes the
     * cached codes to ASTUtils.getEvalValue.
     */
    private int recentValueTypeLeft = Integer.MIN_VALUE;

    private int recentValueTypeRight = Integer.MIN_VALUE;

    /**
     * @param operation    the operation type
     * @param leftOperand  first operand (may be null)
     * @param rightOperand second operand
     * @param position     the position of the operator
     */
    public Operation(int operation, Evaluable leftOperand, Evaluable rightOperand, Position position) {
        super(position);
        this.operation = operation;
        this.leftOperand = leftOperand;
        this.rightOperand = rightOperand;

        // Without a left operand, ADD becomes POSITIVE_VALUE and SUBTRACT becomes NEGATIVE_VALUE.
        // Any other code keeps its null left operand, which getValueType reports as
        // MissingOperandLR unless the code is one of its right-only codes.
        if (leftOperand == null) {
            switch (operation) {
                case ADD:
                    this.operation = POSITIVE_VALUE;
                    break;
                case SUBTRACT:
                    this.operation = NEGATIVE_VALUE;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * @return the leftOperand
     */
    public Evaluable getLeftOperand() {
        return leftOperand;
    }

    /**
     * @return the rightOperand
     */
    public Evaluable getRightOperand() {
        return rightOperand;
    }

    /**
     * @return the operation
     */
    public int getOperation() {
        return operation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object eval(IFormulaRunner runner) throws ReportException {
        // For the logical group, a left constant whose konst is 2400 ends evaluation with FALSE
        // under default null behavior, before either operand is evaluated. The matching test for
        // the right operand comes after the left one has been evaluated, so the left operand's
        // evaluation still runs in that case.
        if (operation <= IMP) {
            if (leftOperand instanceof Objekt) {
                if (((Objekt) leftOperand).konst == 2400 && runner.isDefaultNullBehavior()) {
                    return value =
                            Boolean.FALSE;
                }
            }
        }
        Object left = null;
        Object right = null;

        // Operand type codes are fetched here only when null behavior is not the default. Under
        // default behavior, a node on which getValueType has never been called passes
        // Integer.MIN_VALUE to getEvalValue for both sides.
        if (recentValueTypeLeft == Integer.MIN_VALUE && (!runner.isDefaultNullBehavior())) {
            getValueType(runner);
        }
        // NOT and the unary arithmetic codes have no left value, so left stays null for them. For
        // NOT with a null right value, both sides are null, and eval returns null before it
        // reaches the switch.
        if (operation != NOT && leftOperand != null) {
            left = ASTUtils.getEvalValue(leftOperand, getPosition(), recentValueTypeLeft, runner);
        }
        if (operation <= IMP) {
            if (rightOperand instanceof Objekt) {
                if (((Objekt) rightOperand).konst == 2400 && runner.isDefaultNullBehavior()) {
                    return value =
                            Boolean.FALSE;
                }
            }
        }

        //optimization if OR and first operand is true
        if (operation == OR && left != null && (left instanceof Boolean)) {
            // Under default null behavior, TRUE OR anything gives TRUE and FALSE AND anything
            // gives FALSE without evaluating the right operand, so work or errors in the right
            // subtree are skipped. These early returns do not update value. With any other null
            // behavior, both sides are evaluated and combined by evalOr or evalAnd.
            if (((Boolean) left).booleanValue()) {
                if (runner.isDefaultNullBehavior()) {
                    return Boolean.TRUE;
                }
            }
        }

        //optimization if AND and first operand is false
        if (operation == Operation.AND && left != null && (left instanceof Boolean)) {
            if (!((Boolean) left).booleanValue() && runner.isDefaultNullBehavior()) {
                return Boolean.FALSE;
            }
        }

        // From here on, the right operand is always evaluated, using its cached type code.
        right = ASTUtils.getEvalValue(rightOperand, getPosition(), recentValueTypeRight, runner);

        // With a non-default null behavior, an UNDEFINED_RETURN from either side is returned as
        // the result instead of being combined.
        if (runner.getNullBehavior() != 0) {
            if (left == UNDEFINED_RETURN || right == UNDEFINED_RETURN) {
                return UNDEFINED_RETURN;
            }
        }
        //if there is a valid number on right and null on left, we should use 0 on left
        if (left == null) {
            // Under default null behavior, a null left beside a numeric right becomes 0.0 for the
            // arithmetic group. For example, null - 5 is evaluated as 0.0 - 5 = -5. The unary
            // codes in that range ignore the substituted left value.
            if (right instanceof Number) {
                if (operation >= SUBTRACT && operation <= EXPONENT) {
                    if (runner.isDefaultNullBehavior()) {
                        left = new Double(0);
                    }
                }
            }
        }
        // A numeric left with a null right gets a 0.0 right as well, except for DIVIDE and
        // DIVIDE_INTEGER, which keep the null and return null below. PERCENTAGE is not excluded,
        // so x % null reaches the zero test and throws DivZero.
        if (left instanceof Number) {
            if (right == null) {
                //if there is a valid number on left and null on right, we should use 0 on right
                if (operation >= SUBTRACT && operation <= EXPONENT && operation != DIVIDE && operation != DIVIDE_INTEGER) {
                    if (runner.isDefaultNullBehavior()) {
                        right = new Double(0);
                    }
                }
            }
        }
        //null compare null => null to avoid exception
        if (left == null && right == null && operation != EQUAL && operation != NOT_EQUAL) {
            // Two nulls give null for every code except EQUAL and NOT_EQUAL. Those two continue to
            // the comparison after the switch, where an operand that is a konst 2400 constant can
            // still produce a Boolean.
            return null;
        }

        switch (operation) {
            case Operation.AND:
                return evalAnd(left, right);
            case Operation.OR:
                return evalOr(left, right);
            // EQV, IMP and XOR count any non-Boolean value as false. For example, TRUE EQV 5 is
            // FALSE and 5 XOR 7 is FALSE.
            case Operation.EQV: {
                boolean a = false;
                boolean b = false;
                if (left instanceof Boolean) {
                    a = ((Boolean) left).booleanValue();
                }
                if (right instanceof Boolean) {
                    b = ((Boolean) right).booleanValue();
                }
                value =
                        a == b ? Boolean.TRUE : Boolean.FALSE;
                return value;
            }
            case Operation.IMP: {
                boolean a = false;
                boolean b = false;
                if (left instanceof Boolean) {
                    a = ((Boolean) left).booleanValue();
                }
                if (right instanceof Boolean) {
                    b = ((Boolean) right).booleanValue();
                }
                // This is FALSE only for TRUE IMP FALSE; every other pair gives TRUE, including
                // TRUE IMP null, which counts as TRUE IMP FALSE.
                value =
                        a && !(a && b) ? Boolean.FALSE : Boolean.TRUE;
                return value;
            }
            case Operation.XOR: {
                boolean a = false;
                boolean b = false;
                if (left instanceof Boolean) {
                    a = ((Boolean) left).booleanValue();
                }
                if (right instanceof Boolean) {
                    b = ((Boolean) right).booleanValue();
                }
                // !a ^ !b has the same truth table as a ^ b.
                value =
                        !a ^ !b ? Boolean.TRUE : Boolean.FALSE;
                return value;
            }
            // A right value that is not Boolean counts as false, so NOT 5 gives TRUE. NOT null
            // never gets here, because the earlier two-nulls check already returned null.
            case Operation.NOT: {
                boolean a = false;
                if (right instanceof Boolean) {
                    a = ((Boolean) right).booleanValue();
                }
                value =
                        !a ? Boolean.TRUE : Boolean.FALSE;
                return value;
            }
            // The left side must be a String or the result is FALSE. With an array on the right,
            // any String element that is a prefix gives TRUE and non-String elements are skipped.
            // A single right value that is not a String gives FALSE.
            case Operation.STARTS_WITH:
                String startsWithL = (left instanceof String) ? (String) left : null;
                String startsWithR = (right instanceof String) ? (String) right : null;
                if (startsWithL == null) {
                    return Boolean.FALSE;
                } else if (right instanceof Object[]) {
                    for (int i = 0; i < ((Object[]) right).length; i++) {
                        Object o = ((Object[]) right)[i];
                        if (o instanceof String) {
                            if (startsWithL.startsWith((String) o)) {
                                return Boolean.TRUE;
                            }
                        }
                    }
                    return Boolean.FALSE;
                } else {
                    value =
                            startsWithR != null && startsWithL.startsWith(startsWithR) ? Boolean.TRUE : Boolean.FALSE;
                }
                return value;
            // The left value is the index or index range and the right value is the string or
            // array being indexed; subscript handles both kinds.
            case Operation.SUBSCRIPT:
                return subscript(left, right, runner);
            // A null on either side gives null rather than FALSE; otherwise in() chooses its test
            // by the kind of the right value.
            case Operation.IN:
                if (left != null && right != null) {
                    value =
                            in(left, right, runner.getFormulaUtils(), runner.getServerLocale());
                    return value;
                }
                return null;
            // The ordering comparisons delegate to FormulaUtils.compare and give null, not FALSE,
            // when either side is null.
            case Operation.LESS:
                if (left != null && right != null) {
                    value =
                            runner.getFormulaUtils().compare(left, right) < 0 ? Boolean.TRUE : Boolean.FALSE;
                    return value;
                }
                return null;
            case Operation.LESS_THAN:
                if (left != null && right != null) {
                    value =
                            runner.getFormulaUtils().compare(left, right) <= 0 ? Boolean.TRUE : Boolean.FALSE;
                    return value;
                }
                return null;
            // LIKE passes nulls straight to lookslike; it is the only comparison here without its
            // own null check.
            case Operation.LIKE: {
                return runner.getFormulaUtils().lookslike(left, right);
            }
            // EQUAL and NOT_EQUAL leave the switch and are handled by the code that follows it.
            case Operation.EQUAL:
            case Operation.NOT_EQUAL:
                break;
            case Operation.GREATER:
                if (left != null && right != null) {
                    value =
                            runner.getFormulaUtils().compare(left, right) > 0 ? Boolean.TRUE : Boolean.FALSE;
                    return value;
                }
                return null;
            case Operation.GREATER_THAN:
                if (left != null && right != null) {
                    value =
                            runner.getFormulaUtils().compare(left, right) >= 0 ? Boolean.TRUE : Boolean.FALSE;
                    return value;
                }
                return null;
            // TO builds a range that includes both ends. Time is tested before Date because
            // java.sql.Time extends java.util.Date; otherwise a time range would get the unit "d"
            // instead of "s". Unlike the exclusive forms, TO keeps numeric bounds in their
            // original Number class.
            case Operation.TO:
                if (left instanceof Time && right instanceof Time) {
                    value =
                            new FormulaRangeInternal(left, right, "s", true, true, getPosition());

                } else if (left instanceof Date && right instanceof Date) {
                    value =
                            new FormulaRangeInternal(left, right, "d", true, true, getPosition());
                } else {
                    value =
                            new FormulaRangeInternal(left, right, true, true, getPosition());
                }
                return value;
            // The exclusive forms first turn two numeric bounds into Double, so an Integer 1 and a
            // Long 7 become 1.0 and 7.0 in the range. The two boolean arguments give the inclusion
            // of the lower and upper bound: false, false here, false, true for TO_EXCL_LEFT and
            // true, false for TO_EXCL_RIGHT.
            case Operation.TO_EXCL_BOTH:
                if (left instanceof Number && right instanceof Number) {
                    value =
                        new FormulaRangeInternal(new Double(((Number) left).doubleValue()),
                            new Double(((Number) right).doubleValue()), false, false, getPosition());

                } else if (left instanceof Time && right instanceof Time) {
                    value =
                            new FormulaRangeInternal(left, right, "s", false, false, getPosition());

                } else if (left instanceof Date && right instanceof Date) {
                    value =
                            new FormulaRangeInternal(left, right, "d", false, false, getPosition());
                } else {
                    value =
                            new FormulaRangeInternal(left, right, false, false, getPosition());
                }
                return value;
            case Operation.TO_EXCL_LEFT:
                if (left instanceof Number && right instanceof Number) {
                    value =
                        new FormulaRangeInternal(new Double(((Number) left).doubleValue()),
                            new Double(((Number) right).doubleValue()), false, true, getPosition());

                } else if (left instanceof Time && right instanceof Time) {
                    value =
                            new FormulaRangeInternal(left, right, "s", false, true, getPosition());

                } else if (left instanceof Date && right instanceof Date) {
                    value =
                            new FormulaRangeInternal(left, right, "d", false, true, getPosition());
                } else {
                    value =
                            new FormulaRangeInternal(left, right, false, true, getPosition());
                }
                return value;
            // The open-ended forms put the bound on one side and null on the other. Dates and
            // numbers both get the unit "d", and strings get no unit. A right value of another
            // type returns nothing here and falls through the following cases down to
            // TO_EXCL_RIGHT, which builds a range from left and right with the lower end included.
            case Operation.UP_FROM:
                if (right instanceof Date || right instanceof Number) {
                    value =
                            new FormulaRangeInternal(right, null, "d", true, false, getPosition());
                    return value;
                } else if (right instanceof String) {
                    value =
                            new FormulaRangeInternal(right, null, true, false, getPosition());
                    return value;
                }
            //$FALL-THROUGH$
            case Operation.UP_FROM_EXCL:
                if (right instanceof Date || right instanceof Number) {
                    value =
                            new FormulaRangeInternal(right, null, "d", false, false, getPosition());
                    return value;
                } else if (right instanceof String) {
                    value =
                            new FormulaRangeInternal(right, null, false, false, getPosition());
                    return value;
                }
            //$FALL-THROUGH$
            case Operation.UP_TO:
                if (right instanceof Date || right instanceof Number) {
                    value =
                            new FormulaRangeInternal(null, right, "d", false, true, getPosition());
                    return value;
                } else if (right instanceof String) {
                    value =
                            new FormulaRangeInternal(null, right, false, true, getPosition());
                    return value;
                }
            //$FALL-THROUGH$
            case Operation.UP_TO_EXCL:
                if (right instanceof Date || right instanceof Number) {
                    value =
                            new FormulaRangeInternal(null, right, "d", false, false, getPosition());
                    return value;
                } else if (right instanceof String) {
                    value =
                            new FormulaRangeInternal(null, right, false, false, getPosition());
                    return value;
                }
            //$FALL-THROUGH$
            case Operation.TO_EXCL_RIGHT:
                if (left instanceof Number && right instanceof Number) {
                    value =
                        new FormulaRangeInternal(new Double(((Number) left).doubleValue()),
                            new Double(((Number) right).doubleValue()), true, false, getPosition());

                } else if (left instanceof Time && right instanceof Time) {
                    value =
                            new FormulaRangeInternal(left, right, "s", true, false, getPosition());

                } else if (left instanceof Date && right instanceof Date) {
                    value =
                            new FormulaRangeInternal(left, right, "d", true, false, getPosition());
                } else {
                    value =
                            new FormulaRangeInternal(left, right, true, false, getPosition());
                }
                return value;
            // ADD tests operand kinds in this order: arrays, strings, numbers, times, dates, and
            // finally a plain numeric sum. Inside the numeric-left branch, Time and java.sql.Date
            // are tested before Date because both extend java.util.Date.
            case Operation.ADD:
                if (right == null || left == null) {
                    value =
                            null;
                    return value;
                }
                // If either side is an array, the other side is wrapped as a one-element array and
                // the two are joined, left elements first. For example, [1, 2] + 3 gives [1, 2, 3]
                // and 0 + [1] gives [0, 1].
                if (left instanceof Object[] || right instanceof Object[]) {
                    if (right instanceof Object[]) {
                        if (!(left instanceof Object[])) {
                            left = new Object[] {
                                left
                            };
                        }
                    } else {
                        right = new Object[] {
                            right
                        };
                    }
                    int l1 = ((Object[]) left).length;
                    int l2 = ((Object[]) right).length;
                    Object[] a3 = new Object[l1 + l2];
                    System.arraycopy(left, 0, a3, 0, l1);
                    System.arraycopy(right, 0, a3, l1, l2);
                    value =
                            a3;

                    return value;
                } else if (left instanceof String || right instanceof String) {
                    // Any String operand turns ADD into concatenation with String.valueOf, so 1 +
                    // "a" gives "1a". Nulls cannot get here, because of the null check above.
                    String add1 = String.valueOf(left);
                    String add2 = String.valueOf(right);
                    value =
                            add1 + add2;
                    return value;
                } else if (left instanceof Number) {
                    // Two numbers are added by FormulaNumber, which chooses the result's numeric
                    // class, and value is not updated on this path.
                    if (right instanceof Number) {
                        return FormulaNumber.get((Number) left).add((Number) right);
                    } else if (right instanceof Time) {
                        // A number added to a time counts seconds. Only hour, minute and second
                        // are read back, so the result wraps around the day: 3600 + 23:30:00 gives
                        // 00:30:00.
                        int seconds = ((Number) left).intValue();
                        Calendar calendar = ObjectPool.getCalendar(runner.getServerLocale());
                        calendar.setTime((Time) right);

                        calendar.add(Calendar.SECOND, seconds);

                        return new Time(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar
                                .get(Calendar.SECOND));
                    } else if (right instanceof java.sql.Date) {
                        // With a date on the right, only the integer part of the number is added
                        // as days through Function.dateAdd with the unit "d", so 2.9 adds 2 days.
                        // A java.sql.Date stays a java.sql.Date; a plain Date on the right returns
                        // whatever dateAdd gives.
                        Integer intValue = new Integer(((Number) left).intValue());
                        value =
                                new java.sql.Date(Function.dateAdd("d", intValue, right).getTime());
                        return value;
                    } else if (right instanceof Date) {
                        Integer intValue = new Integer(((Number) left).intValue());
                        value =
                                Function.dateAdd("d", intValue, right);
                        return value;
                    }
                } else if (left instanceof Time) {
                    // A time plus a number adds the number as seconds, with the same wrap-around
                    // at midnight as number + time.
                    if (right instanceof Number) {
                        int sec = ((Number) right).intValue();
                        Calendar c = ObjectPool.getCalendar(runner.getServerLocale());
                        c.setTime((Time) left);
                        c.add(Calendar.SECOND, sec);
                        return new Time(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
                    } else if (right instanceof Time) {
                        // can't add together two times
                        throw FormulaException.create(ErrorCode.RightValueReq, getPosition(), "add", "TIME",
                                "NUMBER " + Msg.getMsg("or") + " DATE");
                    } else if (right instanceof java.sql.Date) {
                        // A time plus a java.sql.Date gives a Timestamp. The time's hour, minute
                        // and second are read first and then added to the date, so a date at
                        // midnight plus 08:15:00 gives that day at 08:15:00.
                        Calendar c = ObjectPool.getCalendar(runner.getServerLocale());
                        c.setTime((Time) left);
                        int hours = c.get(Calendar.HOUR_OF_DAY);
                        int mins = c.get(Calendar.MINUTE);
                        int seconds = c.get(Calendar.SECOND);
                        c.setTime((java.sql.Date) right);
                        c.add(Calendar.HOUR, hours);
                        c.add(Calendar.MINUTE, mins);
                        c.add(Calendar.SECOND, seconds);
                        return new Timestamp(c.getTimeInMillis());
                    }
                } else if (left instanceof Date) {
                    // A date plus a number goes through addDays, which keeps the fraction: date +
                    // 1.5 adds one day and 12 hours. A time is added field by field as in the time
                    // + date case, and adding two dates throws RightValueReq.
                    if (right instanceof Number) {
                        value =
                                addDays((Number) right, (Date) left, runner.getServerLocale());
                        return value;
                    } else if (right instanceof Time) {

                        // The time's fields have to be read before setTime moves the same calendar
                        // to the date; otherwise the date's fields would be added instead.
                        Calendar c = ObjectPool.getCalendar(runner.getServerLocale());
                        c.setTime((Time) right);
                        int hours = c.get(Calendar.HOUR_OF_DAY);
                        int mins = c.get(Calendar.MINUTE);
                        int seconds = c.get(Calendar.SECOND);
                        c.setTime((Date) left);
                        c.add(Calendar.HOUR, hours);
                        c.add(Calendar.MINUTE, mins);
                        c.add(Calendar.SECOND, seconds);
                        return new Timestamp(c.getTimeInMillis());
                    } else if (right instanceof Date) {
                        // can't add together two dates
                        throw FormulaException.create(ErrorCode.RightValueReq, getPosition(), "add", "DATE",
                                "NUMBNER " + Msg.getMsg("or") + " TIME");
                    }
                } else if (left instanceof java.sql.Date) {
                    if (right instanceof Number) {
                        Integer intValue = new Integer(((Number) right).intValue());
                        value =
                                new java.sql.Date(Function.dateAdd("d", intValue, left).getTime());
                        return value;
                    }
                }
                // Every combination not returned above is cast to Number and added as doubles.
                value =
                    new Double(((Number) left).doubleValue() + ((Number) right).doubleValue());
                return value;
            case Operation.SUBTRACT:
                // Two numbers are subtracted by FormulaNumber before the null check. A null beside
                // a number has already been replaced by 0.0 under default null behavior, so only
                // other behaviors reach the null return with a numeric side.
                if (left instanceof Number) {
                    if (right instanceof Number) {
                        value = FormulaNumber.get((Number) left).sub((Number) right);
                        return value;
                    }
                }
                // From here, a null on either side gives null.
                if (left == null || right == null) {
                    return null;
                }
                if (left instanceof Time) {
                    if (right instanceof Number) {
                        int sec = ((Number) right).intValue();
                        Calendar c = ObjectPool.getCalendar(runner.getServerLocale());
                        c.setTime((Time) left);
                        c.add(Calendar.SECOND, 0 - sec);
                        return new Time(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
                    } else if (right instanceof Time) {
                        // Only the time of day counts, and the result is a Double in seconds. For
                        // example, 10:00:00 - 09:30:15 gives 36000 - 34215 = 1785.0; a later right
                        // time gives a negative result.
                        Time l = (Time) left;
                        Time r = (Time) right;

                        int hoursl = l.getHours() * 60 * 60;
                        int minl = l.getMinutes() * 60;
                        int secl = l.getSeconds();
                        int hoursr = r.getHours() * 60 * 60;
                        int minr = r.getMinutes() * 60;
                        int secr = r.getSeconds();
                        // calculate difference by only looking at the time of the day
                        return value =
                                new Double((hoursl + minl + secl) - (hoursr + minr + secr));
                    }
                }
                if (left instanceof Date) {
                    if (right instanceof Date) {
                        Date l = (Date) left;
                        Date r = (Date) right;
                        // calculate difference by looking at the time of the day and the date
                        double millisLeft = l.getTime() - r.getTime();
                        // The two zone offsets are subtracted so that a daylight-saving change
                        // between the dates leaves no fractional hour. For example, two local
                        // midnights one day apart across a one-hour spring change are 82,800,000
                        // ms apart, and their offsets differ by -60 minutes, or -3,600,000 ms.
                        // Then (82,800,000 + 3,600,000) / 86,400,000 gives 1.0 day.
                        double offset = (l.getTimezoneOffset() - r.getTimezoneOffset()) * 60 * 1000;
                        return new Double((millisLeft - offset) / (24 * 60 * 60 * 1000));
                    } else if (right instanceof Number) {
                        // A date minus a number calls addDays with the negated number, so date -
                        // 0.5 moves back 12 hours.
                        value =
                                addDays(new Double(0 - ((Number) right).doubleValue()), (Date) left, runner
                                        .getServerLocale());
                        return value;
                    }
                } else if (left instanceof Number && right instanceof Time) {
                    // can't subtract a TIME from a NUMBER
                    throw FormulaException.create(ErrorCode.RightValueReq, getPosition(), "subtract", "number",
                            "number");
                }
                // Any other pairing, such as a string minus a number, throws UnsupportedValueType.
                throw FormulaException.create(ErrorCode.UnsupportedValueType, getPosition(), "subtract");
            case Operation.CONCAT:
                String strleft = (left instanceof String) ? (String) left : null;
                String strright = (right instanceof String) ? (String) right : null;
                // If both are null, this returns "". A non-String value is converted with
                // String.valueOf.
                if (left == null && right == null) {
                    return "";
                } else {
                    if (strleft == null && left != null) {
                        strleft = String.valueOf(left);
                    }
                    if (strright == null && right != null) {
                        strright = String.valueOf(right);
                    }
                    if (strleft == null && strright != null) {
                        return strright;
                    } else if (strleft != null && strright == null) {
                        return strleft;
                    } else if (strleft != null && strright != null) {
                        return strleft + strright;
                    }
                }
                return null;
            // Unary plus passes the right value through unchanged, whatever its type.
            case Operation.POSITIVE_VALUE:
                value =
                        right;
                return value;
            case Operation.NEGATIVE_VALUE:
                // A null right never gets here, because the two-nulls check returns null for
                // -null. Any other non-number throws FunctionTypeRequired with the operand in the
                // message.
                if (!(right instanceof Number)) {

                    throw FormulaException.create(ErrorCode.FunctionTypeRequired, getPosition(), "- value", "NUMBER",
                            rightOperand);
                }
                value = FormulaNumber.get((Number) right).neg();
                return value;
            // MOD, DIVIDE_INTEGER, DIVIDE and MULTIPLY share one pattern. A null on either side
            // gives null, two numbers go to the matching FormulaNumber method, and anything else
            // throws TypeAccepted with the operation's name.
            case Operation.MOD:
                if (right == null || left == null) {
                    return null;
                }
                if (left instanceof Number && right instanceof Number) {
                    value = FormulaNumber.get((Number) left).mod((Number) right);
                    return value;
                }
                throw FormulaException.create(ErrorCode.TypeAccepted, getPosition(), "modulo", "NUMBER "
                        + Msg.getMsg("or") + " CURRENCY");
            case Operation.DIVIDE_INTEGER:
                if (right == null || left == null) {
                    return null;
                }
                if (left instanceof Number && right instanceof Number) {
                    value = FormulaNumber.get((Number) left).divInt((Number) right);
                    return value;
                }
                throw FormulaException.create(ErrorCode.TypeAccepted, getPosition(), "divide integer", "NUMBER "
                        + Msg.getMsg("or") + " CURRENCY");
            case Operation.DIVIDE:
                if (right == null || left == null) {
                    return null;
                }
                if (left instanceof Number && right instanceof Number) {
                    value = FormulaNumber.get((Number) left).div((Number) right);
                    return value;
                }
                throw FormulaException.create(ErrorCode.TypeAccepted, getPosition(), "divide", "NUMBER "
                        + Msg.getMsg("or") + " CURRENCY");
            case Operation.MULTIPLY:
                if (right == null || left == null) {
                    return null;
                }
                if (left instanceof Number && right instanceof Number) {
                    value = FormulaNumber.get((Number) left).mul((Number) right);
                    return value;
                }
                throw FormulaException.create(ErrorCode.TypeAccepted, getPosition(), "multiply", "NUMBER "
                        + Msg.getMsg("or") + " CURRENCY");
            // The result is left / right * 100, rounded half-even to two decimals as a BigDecimal.
            // For example, 1 % 3 gives 33.33 and 2 % 8 gives 25.00. A zero right throws DivZero
            // before any division happens.
            case Operation.PERCENTAGE:
                if (right == null || left == null) {
                    return null;
                }
                if (left instanceof Number && right instanceof Number) {
                    double l = ((Number) left).doubleValue();
                    double r = ((Number) right).doubleValue();
                    if (r == 0) {
                        throw FormulaException.create(ErrorCode.DivZero, getPosition(), "percentage");
                    }
                    value = new BigDecimal(l / r * 100).setScale(2, BigDecimal.ROUND_HALF_EVEN);
                    return value;
                }
                throw FormulaException.create(ErrorCode.TypeAccepted, getPosition(), "percentage", "NUMBER "
                        + Msg.getMsg("or") + " CURRENCY");
            // When FormulaNumber.isCurrency is false for both sides, both are cast to Number and
            // raised with Math.pow as doubles, so 2 ^ 10 gives 1024.0. A currency on either side
            // throws FunctionTypeRequired, naming the right value.
            case Operation.EXPONENT:
                if (right == null || left == null) {
                    return null;
                }
                if (!FormulaNumber.isCurrency(left) && !FormulaNumber.isCurrency(right)) {
                    double l = ((Number) left).doubleValue();
                    double r = ((Number) right).doubleValue();
                    value =
                            new Double(Math.pow(l, r));
                    return value;
                }
                throw FormulaException.create(ErrorCode.FunctionTypeRequired, getPosition(), "pow", "NUMBER",
                        right.toString());
            // The right value is cast to Number and wrapped by FormulaNumber.get with true as its
            // second argument.
            case Operation.CURRENCY_SYMBOL:
                return value =
                        right == null ? null : FormulaNumber.get((Number) right, true);
            default:
                return null;
        }
        // comparison for EQUAL and NOT_EQUAL
        if (left != null && right != null || isConstantNull(leftOperand) || isConstantNull(rightOperand)) {
            // A non-range compared with a range is evaluated as IN membership; NOT_EQUAL negates
            // that result.
            if (right instanceof FormulaRange && !(left instanceof FormulaRange)) {
                // The comparison block above is entered with null values only when an operand is a
                // konst 2400 constant. Against a range on the right, a null left gives null, and
                // NOT_EQUAL leaves that null as it is.
                value = left == null ? null : in(left, right, runner.getFormulaUtils(), runner.getServerLocale());
                if (operation == NOT_EQUAL && value != null) {
                    value = value == Boolean.TRUE ? Boolean.FALSE : Boolean.TRUE;
                }
                return value;
            }
            // Equality with an array on either side means membership, with the array searched for
            // the other value. For example, 2 = [1, 2, 3] is TRUE, and [1, 2, 3] <> 4 gives
            // inArray FALSE, which is inverted to TRUE.
            if (right instanceof Object[]) {
                value = inArray(left, (Object[]) right, runner.getFormulaUtils(), runner.getServerLocale());
            } else if (left instanceof Object[]) {
                value = inArray(right, (Object[]) left, runner.getFormulaUtils(), runner.getServerLocale());
            } else {
                // Scalars count as equal when FormulaUtils.compare returns 0, so the chosen
                // comparator decides matters such as number and string equivalence.
                value =
                        runner.getFormulaUtils().compare(left, right) == 0 ? Boolean.TRUE : Boolean.FALSE;
            }
            if (operation == NOT_EQUAL && value != null) {
                value =
                        value == Boolean.TRUE ? Boolean.FALSE : Boolean.TRUE;
            }
            return value;
        }
        // EQUAL or NOT_EQUAL with a null side and no konst 2400 operand gives null.
        return null;
    }

    /**
     * Adds a number of days that may have a fraction. The integer part goes to DAY_OF_MONTH, and
     * the fraction becomes hours, minutes and seconds, cut to whole seconds. For 1.75, one day is
     * added, then 0.75 * 86400 = 64800 s = 18 h 0 min 0 s. intValue truncates toward zero, so -1.5
     * gives -1 day and then -43200 s = -12 h. The result is a Timestamp even for a plain date.
     */
    private Timestamp addDays(Number right, Date left, Locale serverLocale) {
        int days = right.intValue();
        double fracDays = right.doubleValue();
        Calendar c = ObjectPool.getCalendar(serverLocale);
        c.setTime(left);
        c.add(Calendar.DAY_OF_MONTH, days);
        if (fracDays != days) {
            int sec = (int) ((fracDays - days) * 24 * 60 * 60);
            int hour = sec / (60 * 60);
            int min = (sec / 60) - hour * 60;
            c.add(Calendar.HOUR, hour);
            c.add(Calendar.MINUTE, min);
            sec = sec - hour * 60 * 60 - min * 60;
            c.add(Calendar.SECOND, sec);
        }
        return new Timestamp(c.getTimeInMillis());
    }

    /**
     * If either side is Boolean, a non-Boolean side counts as false, so TRUE AND 5 is FALSE.
     */
    private Object evalAnd(Object left, Object right) {
        if (left instanceof Boolean || right instanceof Boolean) {
            boolean a = false;
            boolean b = false;
            if (left instanceof Boolean) {
                a = ((Boolean) left).booleanValue();
            }
            if (right instanceof Boolean) {
                b = ((Boolean) right).booleanValue();
            }
            value =
                    a && b ? Boolean.TRUE : Boolean.FALSE;
            return value;
        } else if (left instanceof Integer && right instanceof Integer) {
            // Two Integers combine bitwise, so 6 AND 3 gives 2. Any other pairing without a
            // Boolean, such as two Doubles, gives FALSE.
            return new Integer(((Integer) left).intValue() & ((Integer) right).intValue());
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Same rules as evalAnd, with OR: a non-Boolean beside a Boolean counts as false, so FALSE OR
     * 5 is FALSE.
     */
    private Object evalOr(Object left, Object right) {
        if (left instanceof Boolean || right instanceof Boolean) {
            boolean a = false;
            boolean b = false;
            if (left instanceof Boolean) {
                a = ((Boolean) left).booleanValue();
            }
            if (right instanceof Boolean) {
                b = ((Boolean) right).booleanValue();
            }
            value =
                    a || b ? Boolean.TRUE : Boolean.FALSE;
            return value;
        } else if (left instanceof Integer && right instanceof Integer) {
            // Two Integers combine with bitwise OR, so 6 OR 3 gives 7.
            return new Integer(((Integer) left).intValue() | ((Integer) right).intValue());
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Evaluates the in operator. Checks if the left value is in the right value list which can also be an range.
     */
    public static Object in(Object left, Object right, FormulaUtils formulaUtils, Locale serverLocale) {
        Object value;
        // The kind of the right value decides the test: an array uses inArray, a FormulaRange uses
        // inFromTo, and a String calls Function.inStr with the right string first, giving TRUE
        // when the result is non-zero. Any other right value gives FALSE. Callers pass non-null
        // values; eval checks both before calling.
        if (right instanceof Object[]) {
            value = inArray(left, (Object[]) right, formulaUtils, serverLocale);
            return value;
        } else if (right instanceof FormulaRange) {
            value = inFromTo(left, (FormulaRange) right, serverLocale);
            return value;
        } else if (right instanceof String) {
            return ((Integer) Function.inStr(right, left)).intValue() != 0 ? Boolean.TRUE : Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    /**
     * Scans the elements in order and stops at the first match. A range element is tested with
     * inFromTo, unless the left value is itself a range, in which case the two ranges are compared
     * with compare. Other elements use compareImpl, not compare. An empty array gives FALSE.
     */
    private static Object inArray(Object left, Object[] array, FormulaUtils formulaUtils, Locale serverLocale) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] instanceof FormulaRange) {
                if (left instanceof FormulaRange) {
                    if (formulaUtils.compare(left, array[i]) == 0) {
                        return Boolean.TRUE;
                    }
                } else {
                    Object boolExpr = inFromTo(left, (FormulaRange) array[i], serverLocale);
                    if (boolExpr.equals(Boolean.TRUE)) {
                        return boolExpr;
                    }
                }
            } else {
                if (formulaUtils.compareImpl(left, array[i]) == 0) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Chooses a date, number or string test from the kinds of the bounds, and treats a null bound
     * as unbounded. Within the date test the left value is cast to Date, and within the number and
     * string tests the left value must be of the same kind or the result is FALSE.
     */
    private static Object inFromTo(Object left, FormulaRange right, Locale serverLocale) {
        Object to = right.getTo();
        // A lower bound that is a Date, or missing, selects the date test. A range with both
        // bounds null therefore returns TRUE here for any value. A missing lower bound with a
        // numeric or string upper bound falls through to the later tests.
        if (right.getFrom() instanceof Date || right.getFrom() == null) {
            Object from = right.getFrom();
            if (to instanceof Date || to == null) {
                boolean validFrom;
                boolean validTo;
                if (from == null) {
                    validFrom = true;
                } else if (right.isLowLimitIncluded()) {
                    // An included lower bound compares milliseconds, so a value at exactly the
                    // bound's instant passes.
                    validFrom = ((Date) from).getTime() <= ((Date) left).getTime();
                } else if (from.getClass() != Date.class && from.getClass() != java.sql.Date.class) {
                    // An excluded lower bound whose class is neither exactly Date nor
                    // java.sql.Date, such as a Timestamp, is compared strictly by milliseconds.
                    validFrom = ((Date) from).getTime() < ((Date) left).getTime();
                } else {
                    // a pure date excludes the whole day
                    Calendar calendarRight = ObjectPool.getCalendar(serverLocale);
                    // The calendar goes to the next day, clears the time fields and steps back 1
                    // ms, which gives the last instant of the bound's day. The value must lie
                    // after that instant, so any time on the excluded day fails and the next
                    // midnight passes.
                    calendarRight.setTime((Date) from);
                    calendarRight.add(Calendar.DATE, 1);
                    calendarRight.set(Calendar.HOUR, 0);
                    calendarRight.set(Calendar.MINUTE, 0);
                    calendarRight.set(Calendar.SECOND, 0);
                    calendarRight.set(Calendar.MILLISECOND, 0);
                    calendarRight.add(Calendar.MILLISECOND, -1);
                    validFrom = calendarRight.getTime().before((Date) left);
                }
                if (to == null) {
                    validTo = true;
                } else {
                    if (right.isHighLimitIncluded()) {
                        if (to.getClass() == Date.class || to.getClass() == java.sql.Date.class) {
                            // a pure date includes the whole day
                            Calendar calendarRight = ObjectPool.getCalendar(serverLocale);
                            // The bound moves forward one day without its time being cleared. A
                            // bound at midnight then admits every instant before the next
                            // midnight, and the value must be strictly earlier than that.
                            calendarRight.setTime((Date) to);
                            calendarRight.add(Calendar.DATE, 1);
                            validTo = calendarRight.getTime().after((Date) left);
                        } else {
                            validTo = ((Date) to).getTime() >= ((Date) left).getTime();
                        }
                    } else {
                        validTo = ((Date) to).getTime() > ((Date) left).getTime();
                    }
                }
                return validFrom && validTo ? Boolean.TRUE : Boolean.FALSE;
            } else if (right.getFrom() != null) {
                // A date lower bound with a non-date upper bound gives FALSE.
                return Boolean.FALSE;
            }
        }
        // Numbers compare as doubles, so Integer and Double bounds mix freely. For example, 5 is
        // in 1 TO 5 but not in 1 TO_ 5, whose upper bound is excluded. A non-numeric upper bound
        // gives FALSE.
        if ((right.getFrom() instanceof Number || right.getFrom() == null) && left instanceof Number) {
            if (to instanceof Number || to == null) {
                boolean validFrom;
                boolean validTo;
                if (right.getFrom() == null) {
                    validFrom = true;
                } else {
                    if (right.isLowLimitIncluded()) {
                        validFrom = ((Number) left).doubleValue() >= ((Number) right.getFrom()).doubleValue();
                    } else {
                        validFrom = ((Number) left).doubleValue() > ((Number) right.getFrom()).doubleValue();
                    }
                }
                if (to == null) {
                    validTo = true;
                } else {
                    if (right.isHighLimitIncluded()) {
                        validTo = ((Number) left).doubleValue() <= ((Number) to).doubleValue();
                    } else {
                        validTo = ((Number) left).doubleValue() < ((Number) to).doubleValue();
                    }
                }
                return validFrom && validTo ? Boolean.TRUE : Boolean.FALSE;
            }
            return Boolean.FALSE;
        }

        // Both bounds must be strings or missing, and the value must be a string.
        if (((right.getFrom() instanceof String) || right.getFrom() == null)
            && ((to instanceof String) || to == null) && (left instanceof String)) {
            // Collator.getInstance uses the JVM default locale, not serverLocale. TERTIARY
            // strength makes case and accent differences count while ordering by locale rules, not
            // by String.compareTo.
            Collator coll = Collator.getInstance();
            coll.setStrength(Collator.TERTIARY);
            boolean validFrom;
            boolean validTo;
            if (right.getFrom() == null) {
                validFrom = true;
            } else {
                int check = coll.compare((String) left, (String) right.getFrom());
                if (right.isLowLimitIncluded()) {
                    validFrom = (check >= 0);
                } else {
                    validFrom = (check > 0);
                }
            }
            if (to == null) {
                validTo = true;
            } else {
                int check = coll.compare((String) left, (String) to);
                if (right.isHighLimitIncluded()) {
                    validTo = (check <= 0);
                } else {
                    validTo = (check < 0);
                }
            }
            return validFrom && validTo ? Boolean.TRUE : Boolean.FALSE;
        }
        // Mixed kinds, such as a string against a numeric range or a number against a date range,
        // give FALSE.
        return Boolean.FALSE;
    }

    /**
     * Strings use positions from 1, and negative positions count from the end (-1 is the last
     * character). Arrays accept only positions from 1 to their length. A position out of range
     * gives "" for strings and null for arrays, and any other index or container kind gives null.
     */
    private Object subscript(Object left, Object right, IFormulaRunner runner) throws FormulaException {
        if (left == null || right == null) {
            return null;
        } else if (right instanceof String) {
            String str = (String) right;
            int len = str.length();
            if (left instanceof FormulaRange) {
                // A missing range start reads as 0 and a missing end reads as the string's length.
                int start = ((FormulaRange) left).getFrom() == null ? 0 : ((Number) ((FormulaRange) left).getFrom())
                        .intValue();
                int end = ((FormulaRange) left).getTo() == null ? len : ((Number) ((FormulaRange) left).getTo())
                        .intValue();
                // Two negative bounds given in reverse are swapped, so -1 TO -3 is handled as -3
                // TO -1.
                if (start < 0 && end < 0 && start > end) {
                    int tmp = start;
                    start = end;
                    end = tmp;
                }
                // Zero, a position beyond the length in either direction, or a start after the end
                // gives "". For example, "abc"[0] and "abc"[4 TO 5] both give "".
                if (start > end || start == 0 || end == 0 || Math.abs(start) > len || Math.abs(end) > len) {
                    return "";
                } else if (start > 0) {
                    // A positive start calls Function.mid with the start and a length of end -
                    // start + 1, so 2 TO 4 asks for 3 characters from position 2.
                    return Function.mid(right, new Integer(start), new Integer(end - start + 1), getPosition());
                } else {
                    // Negative bounds count from the end. For "abcdef", len is 6, so -3 TO -1
                    // takes substring(3, 6), which is "def".
                    return str.substring(len + start, len + end + 1);
                }
            } else if (left instanceof Number) {
                // A single position works the same way. 2 calls Function.mid for one character,
                // and -1 on "abc" takes substring(2, 3), which is "c".
                int index = ((Number) left).intValue();
                if (index == 0 || Math.abs(index) > len) {
                    return "";
                } else if (index > 0) {
                    return Function.mid(right, new Integer(index), new Integer(1), getPosition());
                } else {
                    return str.substring(len + index, len + index + 1);
                }
            }
        } else if (right instanceof Object[]) {
            if (left instanceof Number) {
                // Array positions start at 1, so [10, 20, 30][2] gives 20, while 0 and 4 give
                // null.
                int i = ((Number) left).intValue();
                if (i < 1 || i > ((Object[]) right).length) {
                    return null;
                } else {
                    return ((Object[]) right)[i - 1];
                }
            } else if (left instanceof FormulaRange) {
                // A missing start reads as 0 and so gives null; a missing end becomes the array
                // length. [10, 20, 30][2 TO 3] copies positions 2 and 3 into a new array [20, 30].
                // Any bound outside 1 to length, or a start after the end, gives null rather than
                // a shortened slice.
                int from = ((FormulaRange) left).getFrom() == null ? 0 : ((Number) ((FormulaRange) left).getFrom())
                        .intValue();

                if (from < 1 || from > ((Object[]) right).length) {
                    return null;
                } else {
                    int to = ((FormulaRange) left).getTo() == null ? ((Object[]) right).length : ((Number) ((FormulaRange) left)
                        .getTo()).intValue();

                    if (to < 1 || to > ((Object[]) right).length) {
                        return null;
                    }
                    if (from > to) {
                        return null;
                    }
                    ArrayList<Object> result = new ArrayList<Object>(to - from + 1);
                    for (int i = from - 1; i < to; i++) {
                        result.add(((Object[]) right)[i]);
                    }

                    return result.toArray();
                }
            }
        }
        // Anything else gives null, for example a string index or a string container with a
        // Boolean index.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType(IFormulaRunner runner) throws ReportException {
        // -1 marks an operand side that has no type, which for the right-only codes is the left
        // side.
        int leftType = -1;
        int rightType = -1;

        // Once both caches are set, the operands are not asked again, so a type change in an
        // operand after the first call does not reach this node.
        if (recentValueTypeLeft != Integer.MIN_VALUE && recentValueTypeRight != Integer.MIN_VALUE) {
            leftType = recentValueTypeLeft;
            rightType = recentValueTypeRight;
        } else {
            // These codes read only the right operand; a missing right operand throws
            // MissingOperand.
            if (operation == NOT || operation == POSITIVE_VALUE || operation == NEGATIVE_VALUE
                || operation == UP_FROM || operation == UP_FROM_EXCL || operation == UP_TO
                || operation == UP_TO_EXCL || operation == CURRENCY_SYMBOL) {
                if (rightOperand == null) {
                    throw FormulaException.create(ErrorCode.MissingOperand, getPosition());
                }
                rightType = rightOperand.getValueType(runner);
            } else {
                // Binary codes need both operands. A missing one throws MissingOperandLR with the
                // ordinal of the missing side, 1 or 2, and the left side is checked first.
                if (leftOperand == null) {
                    throw FormulaException.create(ErrorCode.MissingOperandLR, getPosition(),
                            ASTUtils.getNumberString(1, true));
                }
                leftType = leftOperand.getValueType(runner);
                if (rightOperand == null) {
                    throw FormulaException.create(ErrorCode.MissingOperandLR, getPosition(),
                            ASTUtils.getNumberString(2, true));
                }
                rightType = rightOperand.getValueType(runner);
            }
            recentValueTypeLeft = leftType;
            recentValueTypeRight = rightType;
        }

        switch (operation) {
            // OR and AND with two operands of code 6 give 6. Every other pairing falls through to
            // the checks shared with XOR, EQV and IMP.
            case Operation.OR:
            case Operation.AND:
                if (leftType == 6 && rightType == 6) {
                    return 6;
                }
            //$FALL-THROUGH$
            case Operation.XOR:
            case Operation.EQV:
            case Operation.IMP:
                // Each side must have code 8, 0, 1024 or 2048, and the result code is 8. The type
                // error names code 8 as the expected one and points at the offending operand's
                // position.
                if (leftType != 8 && leftType != 0 && leftType != 1024 && leftType != 2048) {
                    throw ASTUtils.createTypeError(1, new int[] {
                        8
                    }, leftType, ASTUtils.getPosition(leftOperand, getPosition()), this,
                            FormulaUtils.TypeError.operation);
                }
                if (rightType != 8 && rightType != 0 && rightType != 1024 && rightType != 2048) {
                    throw ASTUtils.createTypeError(2, new int[] {
                        8
                    }, rightType, ASTUtils.getPosition(rightOperand, getPosition()), this,
                            FormulaUtils.TypeError.operation);
                }
                return 8;
            case NOT:
                // NOT accepts the same four codes on its only operand and gives code 8.
                if (rightType == 8 || rightType == 0 || rightType == 1024 || rightType == 2048) {
                    return 8;
                } else {
                    throw ASTUtils.createTypeError(1, new int[] {
                        8
                    }, rightType, ASTUtils.getPosition(leftOperand, getPosition()), this,
                            FormulaUtils.TypeError.operation);
                }
            case Operation.LIKE:
                // The left code must be 11 and the right code 11 or 267; the result is code 8.
                if (leftType != 11) {
                    throw ASTUtils.createTypeError(1, new int[] {
                        11
                    }, leftType, ASTUtils.getPosition(leftOperand, getPosition()), this,
                            FormulaUtils.TypeError.operation);
                }
                if (rightType == 11 || rightType == 267) {
                    return 8;
                }
                throw ASTUtils.createTypeError(2, new int[] {
                    11, 267
                }, rightType, ASTUtils.getPosition(rightOperand, getPosition()), this,
                        FormulaUtils.TypeError.operation);
            case STARTS_WITH:
                // Accepts the same codes as LIKE and gives code 8.
                if (leftType != 11) {
                    throw ASTUtils.createTypeError(1, new int[] {
                        11
                    }, leftType, ASTUtils.getPosition(leftOperand, getPosition()), this,
                            FormulaUtils.TypeError.operation);
                }
                if (rightType == 11 || rightType == 267) {
                    return 8;
                }
                throw ASTUtils.createTypeError(2, new int[] {
                    11
                }, rightType, ASTUtils.getPosition(rightOperand, getPosition()), this,
                        FormulaUtils.TypeError.operation);
            case Operation.SUBSCRIPT:
                // The left code must be 134 or 6, and the right code must be 11 or pass
                // Formula.isArray.
                if (leftType != 134 && leftType != 6) {
                    throw ASTUtils.createTypeError(1, new int[] {
                        6, 134
                    }, leftType, ASTUtils.getPosition(leftOperand, getPosition()), this,
                            FormulaUtils.TypeError.operation);
                }
                if (!Formula.isArray(rightType) && rightType != 11) {
                    throw ASTUtils.createTypeError(2, new int[] {
                        256, 11
                    }, rightType, ASTUtils.getPosition(rightOperand, getPosition()), this,
                            FormulaUtils.TypeError.operation);
                }
                // A right code of 11 gives 11, a left code of 134 keeps the right code unchanged,
                // and otherwise the result is the right code minus 256.
                if (rightType == 11) {
                    return 11;
                } else if (leftType == 134) {
                    return rightType;
                } else {
                    return rightType - 256;
                }
            case IN:
                // A left code of -1 or 0 throws ValueRequired, and a left code of 1024 passes only
                // when the right code is 2048. The right code must be 11 or pass isArray, isRange
                // or isRangeArray.
                if (leftType != -1 && leftType != 0 && (leftType != 1024 || rightType == 2048)) {
                    if (rightType != 11 && !Formula.isArray(rightType) && !Formula.isRange(rightType)
                            && !Formula.isRangeArray(rightType)) {
                        throw ASTUtils.createTypeError(2, new int[] {
                            256, 128, 384, 11
                        }, rightType, ASTUtils.getPosition(rightOperand, getPosition()), this,
                                FormulaUtils.TypeError.operation);
                    }
                    // delta lets a left code 15 match elements of code 9 (9 + 6) or 10 (10 + 5),
                    // and lets a left code 9 match right codes 15, 271 or 143 (for example 271 -
                    // 256 - 6 = 9).
                    int delta = 0;
                    if (leftType == 15) {
                        if (rightType == 9 || rightType - 128 == 9 || rightType - 256 == 9) {
                            delta = 6;
                        } else if (rightType == 10 || rightType - 128 == 10 || rightType - 256 == 10) {
                            delta = 5;
                        }
                    }
                    if (leftType == 9 && (rightType == 15 || rightType == 271 || rightType == 143)) {
                        delta = -6;
                    }
                    // A match gives code 8 when the left code equals the right code minus 256, 128
                    // or 384 after delta, or when the right code is 11. For example, left 9 with
                    // right 265 matches because 265 - 256 = 9. A left code 6 also matches an array
                    // of code 7 elements.
                    if (leftType == 6 && rightType - 256 + delta == 7) {
                        return 8;
                    }
                    if (leftType == (rightType - 256 + delta) || leftType == rightType - 128 + delta
                            || leftType == rightType - 384 + delta || rightType == 11) {
                        return 8;
                    }
                    // Before the mismatch is reported, the offsets 384, 256 and 128 are removed
                    // from the right code in that order, so the message names the base code. For
                    // example, 394 becomes 10.
                    if (rightType >= 384) {
                        rightType = rightType - 384;
                    }
                    if (rightType >= 256) {
                        rightType = rightType - 256;
                    }
                    if (rightType >= 128) {
                        rightType = rightType - 128;
                    }
                    String typeMissMatchInfo = Msg.getMsg(
                            "TypeMissmatchGeneric",
                            Formula.getValueTypeString(leftType),
                            Formula.getValueTypeString(rightType));
                    throw FormulaException.create(ErrorCode.TypeMissmatch, getPosition(),
                            typeMissMatchInfo);
                } else {
                    throw FormulaException.create(ErrorCode.ValueRequired, getPosition());
                }
            case Operation.EQUAL:
            case Operation.NOT_EQUAL:
                // In record selection, a code 11 side compared with a code 8 side is treated as
                // code 8 on both sides, so the type check accepts it. toSql then either turns the
                // string into the SQL boolean literal or throws there.
                if (isInRecordSelection(runner)) {
                    if (leftType == 11 && rightType == 8) {
                        leftType = 8;
                    }
                    if (rightType == 11 && leftType == 8) {
                        rightType = 8;
                    }
                }
                // A code 2048 side throws NullComparison only in the design environment; at run
                // time the result code is 8 without further checks.
                if (rightType == 2048 || leftType == 2048) {
                    if (runner.isDesignEnvironment()) {
                        throw FormulaException.create(ErrorCode.NullComparison, getPosition());
                    } else {
                        return 8;
                    }
                }
                break;
            // The ordering comparisons use only the shared checks after the switch.
            case LESS: //<
            case LESS_THAN: //<=
            case GREATER_THAN: //>=
            case GREATER: //>
                break;
            case Operation.CONCAT:
                // CONCAT gives code 11 for any operand codes; eval turns every value into text.
                return 11;
            case Operation.TO_EXCL_BOTH:
            case Operation.TO_EXCL_LEFT:
            case Operation.TO_EXCL_RIGHT:
            case Operation.TO:
                // Both sides need a code other than 0, -1 and 1024. The result is 128 plus the
                // left code, so a range of code 6 values gets 134, the left code that SUBSCRIPT
                // accepts for a range index.
                if (leftType == 0 || leftType == -1 || leftType == 1024) {
                    throw FormulaException.create(ErrorCode.ValueRequired, getPosition());
                } else if (rightType == 0 || rightType == -1 || rightType == 1024) {
                    throw FormulaException.create(ErrorCode.ValueRequired, getPosition());
                }
                return 128 + leftType;
            case Operation.UP_FROM_EXCL:
            case Operation.UP_FROM:
            case Operation.UP_TO_EXCL:
            case Operation.UP_TO:
                // The single bound needs a code other than 0, -1, 1024 and 2048; the result is 128
                // plus that code.
                if (rightType == 0 || rightType == -1 || rightType == 1024) {
                    throw FormulaException.create(ErrorCode.ValueRequired, getPosition());
                } else if (rightType == 2048) {
                    throw FormulaException.create(ErrorCode.ValueRequired, getPosition());
                }
                return 128 + rightType;
            case Operation.SUBTRACT:
                // Left codes 0, 1024 and 2048 take the right code when it is one of those three,
                // and otherwise keep their own code. For example, 1024 - 6 gives 1024.
                switch (leftType) {
                    case 0:
                    case 1024:
                    case 2048:
                        if (rightType == 1024) {
                            return 1024;
                        } else if (rightType == 2048) {
                            return 2048;
                        } else if (rightType == 0) {
                            return 0;
                        }
                        return leftType;
                    // 6 - 6 gives 6, 6 - 7 gives 7, and 6 - 0, 1024 or 2048 keeps 6; 7 minus 6, 7
                    // or those three gives 7.
                    case 6:
                        if (rightType == 6) {
                            return 6;
                        } else if (rightType == 7) {
                            return 7;
                        } else if (rightType == 0 || rightType == 1024 || rightType == 2048) {
                            return 6;
                        }
                        throw ASTUtils.createTypeError(2, new int[] {
                            6, 7
                        }, rightType, ASTUtils.getPosition(rightOperand, getPosition()), this,
                                FormulaUtils.TypeError.operation);
                    case 7:
                        if (rightType == 6 || rightType == 7) {
                            return 7;
                        } else if (rightType == 0 || rightType == 1024 || rightType == 2048) {
                            return 7;
                        }
                        throw ASTUtils.createTypeError(2, new int[] {
                            6, 7
                        }, rightType, ASTUtils.getPosition(rightOperand, getPosition()), this,
                                FormulaUtils.TypeError.operation);
                    // Subtracting within code 9, or 9 from 15 and back, gives 6, and a code 10
                    // minus 10 gives 6 as well. Subtracting 6 or a null-like code keeps the left
                    // code, so 9 - 6 gives 9 and 15 - 6 gives 15.
                    case 9:
                        if (rightType == 9 || rightType == 15) {
                            return 6;
                        } else if (rightType == 6 || rightType == 0 || rightType == 1024 || rightType == 2048) {
                            return 9;
                        }
                        throw ASTUtils.createTypeError(2, new int[] {
                            6, 9
                        }, rightType, ASTUtils.getPosition(rightOperand, getPosition()), this,
                                FormulaUtils.TypeError.operation);
                    case 10:
                        if (rightType == 10) {
                            return 6;
                        } else if (rightType == 6 || rightType == 0 || rightType == 1024 || rightType == 2048) {
                            return 10;
                        }
                        throw ASTUtils.createTypeError(2, new int[] {
                            6, 10
                        }, rightType, ASTUtils.getPosition(rightOperand, getPosition()), this,
                                FormulaUtils.TypeError.operation);
                    case 15:
                        if (rightType == 15 || rightType == 9) {
                            return 6;
                        } else if (rightType == 6 || rightType == 0 || rightType == 1024 || rightType == 2048) {
                            return 15;
                        }
                        throw ASTUtils.createTypeError(2, new int[] {
                            6, 15
                        }, rightType, ASTUtils.getPosition(rightOperand, getPosition()), this,
                                FormulaUtils.TypeError.operation);
                    default:
                        throw ASTUtils.createTypeError(1, new int[] {
                            6, 7, 9, 10, 15
                        }, leftType, ASTUtils.getPosition(leftOperand, getPosition()), this,
                                FormulaUtils.TypeError.operation);
                }
            case Operation.ADD: {
                // Arrays are handled after this switch. Left codes 0, 1024 and 2048 simply adopt
                // the right code.
                if (!Formula.isArray(leftType) && !Formula.isArray(rightType)) {
                    switch (leftType) {
                        case 0:
                        case 1024:
                        case 2048:
                            return rightType;
                        // A code 6 left adopts a right code of 6, 7, 9, 10 or 15, so 6 + 9 gives
                        // 9; code 7 accepts only 6 or 7 and gives 7.
                        case 6:
                            if (rightType == 6 || rightType == 7 || rightType == 10 || rightType == 9
                                    || rightType == 15) {
                                return rightType;
                            } else if (rightType == 0 || rightType == 1024 || rightType == 2048) {
                                return 6;
                            }
                            throw ASTUtils.createTypeError(2, new int[] {
                                6, 7, 9, 10, 15
                            }, rightType, ASTUtils.getPosition(rightOperand, getPosition()), this,
                                    FormulaUtils.TypeError.operation);
                        case 7:
                            if (rightType == 6 || rightType == 7) {
                                return 7;
                            } else if (rightType == 0 || rightType == 1024 || rightType == 2048) {
                                return 7;
                            }
                            throw ASTUtils.createTypeError(2, new int[] {
                                6, 7
                            }, rightType, ASTUtils.getPosition(rightOperand, getPosition()), this,
                                    FormulaUtils.TypeError.operation);
                        // Code 9 plus 9 or 6 stays 9, and 9 plus 15 or 10 gives 15. Code 10 plus
                        // 10 or 6 stays 10, 10 plus 15 or 9 gives 15, and 10 plus 11 gives 11.
                        // Unlike 9, code 10 does not accept 0, 1024 or 2048 on the right.
                        case 9:
                            if (rightType == 9 || rightType == 6) {
                                return 9;
                            } else if (rightType == 15 || rightType == 10) {
                                return 15;
                            } else if (rightType == 0 || rightType == 1024 || rightType == 2048) {
                                return 9;
                            }
                            throw ASTUtils.createTypeError(2, new int[] {
                                6, 9, 10, 15
                            }, rightType, ASTUtils.getPosition(rightOperand, getPosition()), this,
                                    FormulaUtils.TypeError.operation);
                        // Code 10 also accepts a code 11 right and then gives 11.
                        case 10:
                            if (rightType == 10 || rightType == 6) {
                                return 10;
                            } else if (rightType == 15 || rightType == 9) {
                                return 15;
                            } else if (rightType == 11) {
                                return 11;
                            }
                            throw ASTUtils.createTypeError(2, new int[] {
                                6, 11, 9, 10, 15
                            }, rightType, ASTUtils.getPosition(rightOperand, getPosition()), this,
                                    FormulaUtils.TypeError.operation);
                        case 11:
                            if (rightType == 11 || rightType == 0 || rightType == 1024 || rightType == 2048) {
                                return 11;
                            }
                            throw ASTUtils.createTypeError(2, new int[] {
                                11
                            }, rightType, ASTUtils.getPosition(rightOperand, getPosition()), this,
                                    FormulaUtils.TypeError.operation);
                        case 15:
                            if (rightType == 15 || rightType == 10 || rightType == 9 || rightType == 6) {
                                return 15;
                            } else if (rightType == 11) {
                                return 11;
                            }
                            throw ASTUtils.createTypeError(2, new int[] {
                                11, 9, 10, 15
                            }, rightType, ASTUtils.getPosition(rightOperand, getPosition()), this,
                                    FormulaUtils.TypeError.operation);
                        default:
                            throw ASTUtils.createTypeError(1, new int[] {
                                6, 7, 11, 9, 10, 15
                            }, leftType, ASTUtils.getPosition(leftOperand, getPosition()), this,
                                    FormulaUtils.TypeError.operation);
                    }
                }
                // the array type is kept in leftType
                if (Formula.isArray(rightType)) {
                    // When only the right side is an array, the codes are swapped so the checks
                    // below can read the array code from leftType and the other code from
                    // rightType.
                    int tmp = rightType;
                    rightType = leftType;
                    leftType = tmp;
                }
                // delta plays the same role as in IN: a non-array code 15 matches array elements
                // of code 9 (+6) or 10 (+5).
                int delta = 0;
                if (rightType == 15) {
                    if (leftType - 256 == 9) {
                        delta = 6;
                    } else if (leftType - 256 == 10) {
                        delta = 5;
                    }
                }
                // An array whose element code is 7 accepts a code 6 value and keeps the array
                // code.
                if (rightType == 6 && leftType - 256 + delta == 7) {
                    return leftType;
                }
                // Otherwise the non-array side must equal the element code (array code - 256,
                // adjusted by delta) or the whole array code. For example, 262 + 6 gives 262, and
                // two arrays of the same code pass through the equality test.
                if (rightType != leftType - 256 + delta && rightType != leftType) {
                    if (leftType >= 384) {
                        leftType = leftType - 384;
                    }
                    if (leftType >= 256) {
                        leftType = leftType - 256;
                    }
                    if (leftType >= 128) {
                        leftType = leftType - 128;
                    }
                    String msg = Msg.getMsg("TypeMissmatchGeneric", Formula.getValueTypeString(leftType),
                            Formula.getValueTypeString(rightType));
                    throw FormulaException.create(ErrorCode.TypeMissmatch, getPosition(), msg);
                }
                return leftType;
            }
            case Operation.POSITIVE_VALUE:
            case Operation.NEGATIVE_VALUE:
                // Unary plus and minus keep a right code of 0, 1024, 2048, 6 or 7 and reject every
                // other code.
                if (rightType == 0) {
                    return 0;
                } else if (rightType == 1024) {
                    return 1024;
                } else if (rightType == 2048) {
                    return 2048;
                } else if (rightType == 6 || rightType == 7) {
                    if (rightType == 6) {
                        return 6;
                    }
                    return 7;
                } else {
                    throw ASTUtils.createTypeError(2, new int[] {
                        6, 7
                    }, rightType, ASTUtils.getPosition(rightOperand, getPosition()), this,
                            FormulaUtils.TypeError.operation);
                }
            case Operation.CURRENCY_SYMBOL:
                // The currency symbol accepts code 6 or 7 and always gives 7.
                if (rightType == 6 || rightType == 7) {
                    return 7;
                } else {
                    throw ASTUtils.createTypeError(2, new int[] {
                        6, 7
                    }, rightType, ASTUtils.getPosition(rightOperand, getPosition()), this,
                            FormulaUtils.TypeError.operation);
                }
            case Operation.DIVIDE:
            case Operation.DIVIDE_INTEGER:
                // For DIVIDE and DIVIDE_INTEGER, 7 / 7 and 7 / 6 give 7, 6 / 7 throws
                // RightValueReq, and 6 / 6 gives 6. All other pairs go to
                // getOperationCommonValueType.
                if (leftType == 7 && (rightType == 7 || rightType == 6)) {
                    return 7;
                } else if (leftType == 6) {
                    if (rightType == 7) {
                        throw FormulaException.create(ErrorCode.RightValueReq, getPosition(), "divide", "number",
                                "number");
                    } else if (rightType == 6) {
                        return 6;
                    }
                }
                return getOperationCommonValueType(runner, leftType, rightType);
            case Operation.PERCENTAGE:
                // PERCENTAGE with a code 6 right and a left of 6 or 7 gives 6; other pairs use the
                // common rules.
                if (rightType == 6 && (leftType == 6 || leftType == 7)) {
                    return 6;
                }
                return getOperationCommonValueType(runner, leftType, rightType);
            case Operation.MULTIPLY:
                // MULTIPLY: two code 7 operands throw CurrencyMultiply, 7 with 6 in either order
                // gives 7, and 6 * 6 gives 6.
                if (leftType == 7 && rightType == 7) {
                    throw FormulaException.create(ErrorCode.CurrencyMultiply, getPosition());
                }
                if (leftType == 7 || rightType == 7) {
                    if (leftType == 6 || rightType == 6) {
                        return 7;
                    }
                } else if (leftType == 6 && rightType == 6) {
                    return 6;
                }
                return getOperationCommonValueType(runner, leftType, rightType);
            case Operation.MOD:
            case Operation.EXPONENT:
                // MOD and EXPONENT with a code 6 right keep a left code of 6 or 7; otherwise the
                // common rules decide, and those reject EXPONENT with a code 7 right.
                if (rightType == 6) {
                    if (leftType == 6) {
                        return 6;
                    } else if (leftType == 7) {
                        return 7;
                    }
                }
                return getOperationCommonValueType(runner, leftType, rightType);
            default:
                // LITERAL and unknown codes have no result code.
                return -1;
        }

        // comparison operators
        if (leftType == -1 || leftType == 0) {
            // Every comparison needs both codes to be something other than -1 and 0, and a code
            // 2048 side makes the result 2048.
            throw FormulaException.create(ErrorCode.ValueMissing, getPosition(), ASTUtils.getNumberString(1, true));
        }
        if (rightType == -1 || rightType == 0) {
            throw FormulaException.create(ErrorCode.ValueMissing, getPosition(), ASTUtils.getNumberString(2, true));
        }
        if (rightType == 2048 || leftType == 2048) {
            return 2048;
        }
        // Codes match when they agree modulo 128. For EQUAL and NOT_EQUAL that lets 6 be compared
        // with 134 or 262 (both leave 6), while the ordering operators need identical codes. The
        // pairs 6/7, 9/10, 9/15 and 10/15 are accepted in either order, and the result is code 8.
        if (rightType % 128 == leftType % 128
                && (operation == Operation.EQUAL || operation == Operation.NOT_EQUAL || rightType == leftType)
                || typesAre(leftType, rightType, 6, 7)
                || typesAre(leftType, rightType, 9, 10)
                || typesAre(leftType, rightType, 9, 15)
                || typesAre(leftType, rightType, 10, 15)) {
            return 8;
        }

        throw ASTUtils.createTypeError(2, new int[] {
            leftType
        }, rightType, ASTUtils.getPosition(rightOperand, getPosition()), this,
                FormulaUtils.TypeError.operation);
    }

    /**
     * Fallback after the operator-specific cases of DIVIDE, DIVIDE_INTEGER, PERCENTAGE, MULTIPLY,
     * MOD and EXPONENT. An equal pair of 0, 1024 or 2048 keeps that code, and a 0 or 1024 side
     * takes the other side's code (a single 2048 side does not). Otherwise both codes must be 6 or
     * 7 and the result is 6. For example, 0 with 7 gives 7, and PERCENTAGE 6 with a right code 7
     * gives 6.
     */
    private int getOperationCommonValueType(IFormulaRunner runner, int leftType, int rightType) throws ReportException {
        if (leftType == 0 && rightType == 0) {
            return 0;
        }
        if (leftType == 1024 && rightType == 1024) {
            return 1024;
        }
        if (leftType == 2048 && rightType == 2048) {
            return 2048;
        }
        if (leftType == 0 || leftType == 1024) {
            return rightType;
        }
        if (rightType == 0 || rightType == 1024) {
            return leftType;
        }
        if (leftType != 6 && leftType != 7) {
            throw ASTUtils.createTypeError(1, new int[] {
                6, 7
            }, leftType, ASTUtils.getPosition(leftOperand, getPosition()), this,
                    FormulaUtils.TypeError.operation);
        }
        if (rightType != 6 && rightType != 7) {
            throw ASTUtils.createTypeError(2, new int[] {
                6, 7
            }, rightType, ASTUtils.getPosition(rightOperand, getPosition()), this,
                    FormulaUtils.TypeError.operation);
        }
        if (this.operation == Operation.EXPONENT && rightType == 7) {
            throw FormulaException.create(ErrorCode.FunctionTypeRequired, getPosition(), "pow", "NUMBER",
                    Formula.getValueTypeString(rightType));
        }
        return 6;
    }

    /**
     * Tests for the pair {a, b} in either order.
     */
    private boolean typesAre(int left, int right, int a, int b) {
        return (left == a && right == b) || (right == a && left == b);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext(IFormulaRunner runner, int contextType) throws ReportException {
        // Passes the check on to both operands, left first, and skips a missing operand.
        if (leftOperand != null) {
            leftOperand.checkContext(runner, contextType);
        }
        if (rightOperand != null) {
            rightOperand.checkContext(runner, contextType);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEvaluateTime(IFormulaRunner runner) throws ReportException {
        // The result is the larger of the two operands' values, and a missing operand counts as 0.
        // A left value of 2 returns at once without asking the right operand.
        int sl = 0;
        int se = 0;
        if (leftOperand != null) {
            sl = leftOperand.getEvaluateTime(runner);
        }
        if (sl == 2) {
            return sl;
        }
        if (rightOperand != null) {
            se = rightOperand.getEvaluateTime(runner);
        }
        if (sl > se) {
            return sl;
        } else {
            return se;
        }
    }

    @Override
    public String toString() {
        // Right-only codes print as "(op right)", others as "(left op right)". String
        // concatenation prints a missing operand as "null".
        switch (operation) {
            case NOT:
            case NEGATIVE_VALUE:
            case POSITIVE_VALUE:
            case UP_FROM:
            case UP_FROM_EXCL:
            case UP_TO:
            case UP_TO_EXCL:
                return OPEN_PAR + getOpString() + " " + rightOperand + CLOSE_PAR;
            default:
                return OPEN_PAR + String.valueOf(leftOperand) + " " + getOpString() + " " + rightOperand + CLOSE_PAR;
        }
    }

    /**
     * Returns the String for an given operation.
     *
     * @return the String for the operation
     */
    public String getOpString() {
        switch (operation) {
            case OR:
                return "OR"; //$NON-NLS-1$
            case AND:
                return "AND"; //$NON-NLS-1$
            case XOR:
                return "XOR"; //$NON-NLS-1$
            case EQV:
                return "EQV"; //$NON-NLS-1$
            case IMP:
                return "IMP"; //$NON-NLS-1$
            case NOT:
                return "NOT"; //$NON-NLS-1$
            case LIKE:
                return "LIKE"; //$NON-NLS-1$
            case STARTS_WITH:
                return "STARTSWITH"; //$NON-NLS-1$
            case IN:
                return "IN"; //$NON-NLS-1$
            case SUBSCRIPT:
                return "SUBSCRIPT"; //$NON-NLS-1$
            case EQUAL:
                return "="; //$NON-NLS-1$
            case NOT_EQUAL:
                return "!="; //$NON-NLS-1$
            case GREATER:
                return ">"; //$NON-NLS-1$
            case GREATER_THAN:
                return ">="; //$NON-NLS-1$
            case LESS:
                return "<"; //$NON-NLS-1$
            case LESS_THAN:
                return "<="; //$NON-NLS-1$
            case CONCAT:
                return "CONCAT"; //$NON-NLS-1$
            case LITERAL:
                return "LITERAL";
            case TO:
                return "TO";
            case UP_FROM:
                return "UP_FROM";
            case UP_FROM_EXCL:
                return "UP_FROM_EXCL";
            case UP_TO:
                return "UP_TO";
            case UP_TO_EXCL:
                return "UP_TO_EXCL";
            case TO_EXCL_LEFT:
                return "_TO";
            case TO_EXCL_RIGHT:
                return "TO_";
            case TO_EXCL_BOTH:
                return "_TO_";
            case SUBTRACT:
                return "-"; //$NON-NLS-1$
            case ADD:
                return "+"; //$NON-NLS-1$
            case DIVIDE:
                return "/"; //$NON-NLS-1$
            case MOD:
                return "MOD"; //$NON-NLS-1$
            case MULTIPLY:
                return "*"; //$NON-NLS-1$
            case PERCENTAGE:
                return "%";
            case POSITIVE_VALUE:
                return ""; //$NON-NLS-1$
            case NEGATIVE_VALUE:
                return "-"; //$NON-NLS-1$
            case CURRENCY_SYMBOL:
                return "$"; //$NON-NLS-1$
            case DIVIDE_INTEGER:
                return "DIVIDE_INTEGER"; //$NON-NLS-1$
            case EXPONENT:
                return "^"; //$NON-NLS-1$
            default:
                break;
        }
        // Unknown codes print as OP(code), for example OP(999). Display names differ from SQL:
        // NOT_EQUAL prints "!=" while toSql emits NOT around "=".
        return "OP(" + operation + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toSql(IFormulaRunner runner, SqlSyntax sqlSyntax, boolean isRecSel, boolean onlyExplicitVariableNames)
            throws ReportException {
        // Returns null when the node cannot be rendered for lack of operands; a missing right
        // operand is checked first.
        if (rightOperand == null) {
            return null;
        }

        if (operation == SUBSCRIPT && isStringSubscript(runner)) {
            // isStringSubscript has just run getValueType, which filled recentValueTypeLeft, and
            // getStringSubscriptReplacement reads that value. If no replacement can be built, the
            // generic path below runs.
            Evaluable replacement = getStringSubscriptReplacement();
            if (replacement != null) {
                return replacement.toSql(runner, sqlSyntax, isRecSel, onlyExplicitVariableNames);
            }
        }

        String leftStr = "";
        String rightStr = "";

        // Logical operands are rendered with onlyExplicitVariableNames forced to true and all
        // others with false, whatever the caller passed. NOT renders only its right operand.
        if (operation == NOT || operation == OR || operation == AND) {
            if (operation != NOT) {
                leftStr = leftOperand.toSql(runner, sqlSyntax, isRecSel, true);
            }
            rightStr = rightOperand.toSql(runner, sqlSyntax, isRecSel, true);
        } else {
            switch (operation) {
                case NEGATIVE_VALUE:
                    // There is no break, so NEGATIVE_VALUE sets leftStr to "0" and falls into the
                    // unary group. The generic path then joins "0", "-" and the operand.
                    leftStr = "0";
                case POSITIVE_VALUE:
                case CURRENCY_SYMBOL:
                    break;

                default:
                    // Any binary code with a missing left operand cannot be rendered and gives
                    // null.
                    if (leftOperand == null) {
                        return null;
                    }
                    leftStr = leftOperand.toSql(runner, sqlSyntax, isRecSel, false);
                    break;
            }

            rightStr = rightOperand.toSql(runner, sqlSyntax, isRecSel, false);
        }

        String repres = null;
        switch (operation) {
            case NOT:
                // NOT wraps its operand as "(NOT ( x ))".
                return "(NOT ( " + rightStr + " ))"; //$NON-NLS-1$ //$NON-NLS-2$
            case IN:
                // IN tries, in order: an array prompt field, a constant array or range, an inline
                // range operation, string-in-string, and finally the generic BETWEEN form.
                try {
                    /*
                     * If we prompt an array parameter, we have to check if this
                     * parameter is already filled with a value. Else we have to
                     * prompt the parameter.
                     */
                    if (rightOperand instanceof Field && ((Field) rightOperand).getField() instanceof PromptField) {
                        PromptField pf = (PromptField) ((Field) rightOperand).getField();
                        // Bit 0x100 of the prompt's value type selects the array path. When
                        // prompts are not left in place, the prompt is evaluated now and its
                        // values are written inline by inArraySql.
                        if ((pf.getValueType() & 0x100) == 0x100) {
                            if (!runner.isLeavePrompts()) {
                                return inArraySql(leftStr, (Object[]) ((Field) rightOperand).eval(runner), runner,
                                        sqlSyntax, isRecSel);
                            } else {
                                // When prompts stay in place, a prompt with bit 0x80 clear is
                                // emitted as "(x IN <prompt SQL>)". With bit 0x80 set, conversion
                                // fails with SQLConversionFailed at the prompt's position.
                                if ((pf.getValueType() & 0x80) == 0) {
                                    String rightOperandSQLString = rightOperand.toSql(runner, sqlSyntax, isRecSel, false);
                                    return OPEN_PAR + leftStr + " IN " + rightOperandSQLString + CLOSE_PAR;
                                } else {
                                    throw FormulaException.create(ErrorCode.SQLConversionFailed,
                                            ((Field) rightOperand).getPosition());
                                }
                            }
                        }
                    }
                } catch (ClassCastException e) {
                    // A prompt whose evaluated value is not an Object[] is logged in debug mode,
                    // and the other IN forms are then tried.
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("right operand in toSQL for 'in' keyword is not an array -> classCast problem.");
                    }
                }
                // A constant whose konst is 2300, or whose type code has bit 0x100, is cast to
                // Object[] and rendered by inArraySql.
                if (rightOperand instanceof Objekt) {
                    Objekt objekt = (Objekt) rightOperand;
                    if (objekt.konst == 2300 || ((objekt.getValueType(runner) & 0x100) == 0x100)) {
                        return inArraySql(leftStr, (Object[]) objekt.value, runner, sqlSyntax, isRecSel);
                    } else if (objekt.value instanceof FormulaRange) {

                        FormulaRange range = (FormulaRange) objekt.value;
                        String left = null;
                        Operation op = null;
                        // Each range bound becomes a temporary Operation on leftOperand and a new
                        // Objekt, rendered by its own toSql, and the bounds are joined with " AND
                        // ", giving "(x >= a) AND (x <= b)". An excluded lower bound that is
                        // exactly Date or java.sql.Date moves forward 86,400,000 ms and uses >=,
                        // the same day rule as inFromTo.
                        if (range.getFrom() != null) {
                            int operator;
                            Object from = range.getFrom();
                            if (range.isLowLimitIncluded()) {
                                operator = GREATER_THAN;
                            } else if (from.getClass() != Date.class && from.getClass() != java.sql.Date.class) {
                                operator = GREATER;
                            } else {
                                // a pure date excludes the whole day
                                from = new java.sql.Date(((Date) from).getTime() + 86400000L);
                                operator = GREATER_THAN;
                            }

                            op =
                                    new Operation(operator, leftOperand, new Objekt(from, range
                                            .getValueType(runner), getPosition()), getPosition());
                            left = op.toSql(runner, sqlSyntax, isRecSel, onlyExplicitVariableNames);
                        }
                        if (range.getTo() != null) {
                            String prefix;
                            if (left != null) {
                                prefix = left + " AND ";
                            } else {
                                prefix = "";
                            }
                            int operator;
                            Object to = range.getTo();
                            // An included upper bound that is exactly Date or java.sql.Date moves
                            // one day forward and uses strict <, so the whole bound day matches.
                            if (range.isHighLimitIncluded()) {
                                operator = LESS_THAN;
                                if (to.getClass() == Date.class || to.getClass() == java.sql.Date.class) {
                                    // a pure date includes the whole day
                                    to = new java.sql.Date(((Date) to).getTime() + 86400000L);
                                    operator = LESS;
                                }
                            } else {
                                operator = LESS;
                            }
                            op =
                                    new Operation(operator, leftOperand, new Objekt(to, range.getValueType(runner),
                                            getPosition()), getPosition());

                            left = prefix + op.toSql(runner, sqlSyntax, isRecSel, onlyExplicitVariableNames);
                        }
                        // A range with neither bound leaves left null, so IN gives null.
                        return left;
                    }
                } else if (rightOperand instanceof Operation) {
                    // An inline range operation becomes "(x >= a AND x <= b)" from
                    // checkDateAdjustToSql fragments, each prefixed with leftStr. The UP_ forms
                    // produce only one side. Other operation kinds leave rep empty and continue
                    // with the later IN forms.
                    Operation operation2 = (Operation) rightOperand;
                    String left = "";
                    String right = "";
                    switch (operation2.operation) {
                        case UP_FROM:
                            left = checkDateAdjustToSql(operation2.rightOperand, GREATER_THAN, runner, sqlSyntax,
                                    isRecSel, onlyExplicitVariableNames);

                            break;
                        case UP_FROM_EXCL:
                            left = checkDateAdjustToSql(operation2.rightOperand, GREATER, runner, sqlSyntax,
                                    isRecSel, onlyExplicitVariableNames);

                            break;
                        case UP_TO:
                            right = checkDateAdjustToSql(operation2.rightOperand, LESS_THAN, runner, sqlSyntax,
                                    isRecSel, onlyExplicitVariableNames);

                            break;
                        case UP_TO_EXCL:
                            right = checkDateAdjustToSql(operation2.rightOperand, LESS, runner, sqlSyntax, isRecSel,
                                    onlyExplicitVariableNames);

                            break;
                        case TO:
                            // left: >=
                            left = checkDateAdjustToSql(operation2.leftOperand, GREATER_THAN, runner, sqlSyntax,
                                    isRecSel, onlyExplicitVariableNames);
                            right = checkDateAdjustToSql(operation2.rightOperand, LESS_THAN, runner, sqlSyntax,
                                    isRecSel, onlyExplicitVariableNames);
                            break;
                        case TO_EXCL_RIGHT:
                            // left: >=, right: <
                            left = checkDateAdjustToSql(operation2.leftOperand, GREATER_THAN, runner, sqlSyntax,
                                    isRecSel, onlyExplicitVariableNames);
                            right = checkDateAdjustToSql(operation2.rightOperand, LESS, runner, sqlSyntax, isRecSel,
                                    onlyExplicitVariableNames);
                            break;
                        case TO_EXCL_LEFT:
                            // left: >, right: <=
                            left = checkDateAdjustToSql(operation2.leftOperand, GREATER, runner, sqlSyntax, isRecSel,
                                    onlyExplicitVariableNames);
                            right = checkDateAdjustToSql(operation2.rightOperand, LESS_THAN, runner, sqlSyntax,
                                    isRecSel, onlyExplicitVariableNames);
                            break;
                        case TO_EXCL_BOTH:
                            // left: >, right: <
                            left = checkDateAdjustToSql(operation2.leftOperand, GREATER, runner, sqlSyntax, isRecSel,
                                    onlyExplicitVariableNames);
                            right = checkDateAdjustToSql(operation2.rightOperand, LESS, runner, sqlSyntax, isRecSel,
                                    onlyExplicitVariableNames);
                            break;
                        default:
                            break;
                    }

                    // When both sides are present, the AND entry of OPERATIONS_SF supplies " AND "
                    // with its spaces.
                    String rep = "";
                    if (left.length() > 0) {
                        rep += leftStr + left;
                    }
                    if (right.length() > 0) {
                        if (rep.length() > 0) {
                            rep += OPERATIONS_SF.get(AND);
                        }
                        rep += leftStr + right;
                    }
                    if (rep.length() > 0) {
                        return OPEN_PAR + rep + CLOSE_PAR;
                    }
                }
                // The string-in-string rewrite needs both operand type codes, so each cache is
                // filled here if getValueType has not run.
                if (recentValueTypeLeft == Integer.MIN_VALUE) {
                    recentValueTypeLeft = leftOperand.getValueType(runner);
                }
                if (recentValueTypeRight == Integer.MIN_VALUE) {
                    recentValueTypeRight = rightOperand.getValueType(runner);
                }

                // string in string is converted to a position search
                if (recentValueTypeLeft == 11 && recentValueTypeRight == 11) {

                    // x IN s becomes Function 1083 with the operands swapped to (s, x), compared
                    // by GREATER against a constant 0 of code 6. That temporary Operation's SQL is
                    // returned.
                    Function function =
                            new Function(1083, new Evaluable[] {
                                rightOperand,
                                leftOperand
                            }, getPosition());
                    Objekt objekt = new Objekt(Long.valueOf(0L), 6, getPosition());
                    Operation o =
                            new Operation(GREATER, function, objekt, getPosition());
                    return o.toSql(runner, sqlSyntax, isRecSel, onlyExplicitVariableNames);
                }
                // Any other IN falls through to the generic path with " BETWEEN ".
                break;

            case STARTS_WITH:
                /*
                 * given: 'abc*def' returns: 'abc%def%'
                 */
                /*
                 * check if we have and array on the right operand
                 */
                Objekt arrayObject = null;
                if (rightOperand instanceof Objekt) {
                    arrayObject = (Objekt) rightOperand;
                }
                // A constant array on the right (konst 2300 or bit 0x100) becomes an OR of LIKE
                // tests through startswithArraySql.
                if (arrayObject != null
                        && (arrayObject.konst == 2300 || ((arrayObject.getValueType(runner) & 0x100) == 0x100))) {
                    return startswithArraySql(leftStr, (Object[]) arrayObject.value, runner, sqlSyntax);
                }
                // Each '*' becomes '%', the last character of the right SQL (the closing quote of
                // a literal) is dropped, and "%'" is appended. For example, 'ab*c' becomes
                // 'ab%c%'.
                String rightTemp = rightStr.replace('*', '%');
                String rightTemp2 = rightTemp.substring(0, rightTemp.length() - 1);
                rightTemp2 += "%'"; //$NON-NLS-1$
                rightStr = rightTemp2;
                break;
            case LIKE:
                // rightStr: '*' -> '%'
                // rightStr: '?' -> '_'
                rightStr = rightStr.replace('*', '%');
                int pos;
                // Each '?' becomes '_' unless it directly follows '{', in which case that '?'
                // stays.
                for (int start = 0; (pos = rightStr.indexOf("?", start)) != -1; start++) {
                    pos = rightStr.indexOf("?", start);
                    if (pos != 0 && rightStr.charAt(pos - 1) == '{') {
                        continue;
                    }
                    rightStr = rightStr.substring(0, pos) + '_' + rightStr.substring(pos + 1);
                }
                // For DatabaseMysql, each backslash in the pattern is replaced by four
                // backslashes; the regex and replacement strings are written doubly escaped.
                if (sqlSyntax instanceof DatabaseMysql) {
                    rightStr = rightStr.replaceAll("\\\\", "\\\\\\\\\\\\\\\\");
                }
                break;
            case EQUAL:
                if (leftStr != null && rightStr != null) {
                    // When the left side has code 8 and the right SQL is the syntax's own true or
                    // false literal, the comparison collapses. A Field goes through
                    // convertToBoolean(leftStr, negate), and any other expression becomes leftStr
                    // or "NOT (leftStr)".
                    String trueString = sqlSyntax.convertToBoolean(true);
                    String falseString = sqlSyntax.convertToBoolean(false);
                    int leftValueType = leftOperand.getValueType(runner);
                    int rightValueType = rightOperand.getValueType(runner);

                    // compare a boolean value with a boolean literal
                    if (leftValueType == 8
                            && (rightStr == trueString || rightStr == falseString)) {
                        if (leftOperand instanceof Field) {
                            return sqlSyntax.convertToBoolean(leftStr, rightStr == falseString);
                        }

                        if (rightStr == trueString) {
                            return leftStr;
                        } else {
                            return "NOT (" + leftStr + ")";
                        }
                    } else if (isInRecordSelection(runner)) {
                        // In record selection, comparing code 8 with a code 11 string is allowed
                        // only when the syntax's true literal is the word "true". The string must
                        // match the SQL string form of true or false, ignoring case, and is then
                        // replaced by that boolean literal; otherwise a type error is thrown. This
                        // is the SQL side of the relaxation in getValueType.
                        if (leftValueType == 8 && rightValueType == 11) {
                            boolean isReplaced = false;
                            if ("true".equalsIgnoreCase(trueString)) {
                                if (rightStr.equalsIgnoreCase(sqlSyntax.convertStringToSQLSyntax(trueString, false))) {
                                    rightStr = trueString;
                                    isReplaced = true;
                                } else if (rightStr.equalsIgnoreCase(sqlSyntax.convertStringToSQLSyntax(falseString,
                                        false))) {
                                    rightStr = falseString;
                                    isReplaced = true;
                                }
                            }
                            if (!isReplaced) {
                                throw ASTUtils.createTypeError(2, new int[] {
                                    8
                                }, rightValueType, ASTUtils.getPosition(rightOperand, getPosition()), this,
                                        FormulaUtils.TypeError.operation);
                            }
                        }
                    }
                    if (rightValueType == 8
                            && (leftStr == trueString || leftStr == falseString)) {
                        // The same collapse and record-selection rule are applied with the sides
                        // swapped, for a boolean literal on the left.
                        if (rightOperand instanceof Field) {
                            return sqlSyntax.convertToBoolean(rightStr, leftStr == falseString);
                        }

                        if (leftStr == trueString) {
                            return rightStr;
                        } else {
                            return "NOT (" + rightStr + ")";
                        }
                    } else if (isInRecordSelection(runner)) {
                        if (rightValueType == 8 && leftValueType == 11) {
                            boolean isReplaced = false;
                            if ("true".equalsIgnoreCase(trueString)) {
                                if (leftStr.equalsIgnoreCase(sqlSyntax.convertStringToSQLSyntax(trueString, false))) {
                                    leftStr = trueString;
                                    isReplaced = true;
                                } else if (leftStr.equalsIgnoreCase(sqlSyntax.convertStringToSQLSyntax(falseString, false))) {
                                    leftStr = falseString;
                                    isReplaced = true;
                                }
                            }
                            if (!isReplaced) {
                                throw ASTUtils.createTypeError(2, new int[] {
                                    8
                                }, rightValueType, ASTUtils.getPosition(rightOperand, getPosition()), this,
                                        FormulaUtils.TypeError.operation);
                            }
                        }
                    }

                    // a range on the right side is handled as IN
                    if (leftOperand != null && (rightValueType & 0x80) > 0
                        && (rightValueType & 0x100) == 0) {

                        // A range type code on the right (bit 0x80 set, bit 0x100 clear) is
                        // rendered as IN by switching operation for the recursive call. The
                        // finally block restores EQUAL even when the recursion throws.
                        int operationTemp = operation;
                        operation = Operation.IN;
                        try {
                            return toSql(runner, sqlSyntax, isRecSel, onlyExplicitVariableNames);
                        } finally {
                            operation = operationTemp;
                        }
                    }
                    // An array prompt on the right is evaluated now and inlined with inArraySql,
                    // whatever isLeavePrompts says.
                    if (rightOperand instanceof Field
                            && ((Field) rightOperand).getField() instanceof PromptField
                            && ((((com.inet.report.Field) ((Field) rightOperand).getField()).getValueType() & 0x100) == 0x100)) {
                        return inArraySql(leftStr, (Object[]) ((Field) rightOperand).eval(runner), runner, sqlSyntax,
                                isRecSel);
                    }
                }
                // A konst 2300 constant array on either side becomes an IN list of the other
                // side's SQL.
                if (rightOperand instanceof Objekt && ((Objekt) rightOperand).konst == 2300) {
                    return inArraySql(leftStr, (Object[]) ((Objekt) rightOperand).value, runner, sqlSyntax, isRecSel);
                }
                if (leftOperand instanceof Objekt && ((Objekt) leftOperand).konst == 2300) {
                    return inArraySql(rightStr, (Object[]) ((Objekt) leftOperand).value, runner, sqlSyntax, isRecSel);
                }
                break;
            case NOT_EQUAL: {
                // NOT_EQUAL is rendered as NOT over a new EQUAL node, so every EQUAL rewrite
                // applies. For example, x <> 5 becomes "(NOT ( (x = 5) ))".
                return new Operation(NOT, null, new Operation(EQUAL, leftOperand, rightOperand, getPosition()),
                        getPosition()).toSql(runner, sqlSyntax, isRecSel, onlyExplicitVariableNames);
            }

            case CONCAT:
            case ADD:
                // When either operand has code 11, both operands are rendered again with false and
                // joined by sqlConcat. Otherwise the generic " + " is used, for CONCAT as well.
                if (leftOperand.getValueType(runner) == 11 || rightOperand.getValueType(runner) == 11) {
                    repres = sqlSyntax.sqlConcat(leftOperand.toSql(runner, sqlSyntax, isRecSel, false),
                            rightOperand.toSql(runner, sqlSyntax, isRecSel, false));
                }
                break;
            case TO:
                // TO adds no parentheses, so an enclosing IN can read "x BETWEEN a AND b".
                repres = leftStr + OPERATIONS_SF.get(operation) + rightStr;
                break;
            case TO_EXCL_RIGHT:
            case TO_EXCL_LEFT:
            case TO_EXCL_BOTH:
            case UP_FROM:
            case UP_FROM_EXCL:
            case UP_TO:
            case UP_TO_EXCL:
                // The exclusive and open-ended range forms render as an empty string, not null;
                // the IN handling of inline ranges builds their SQL instead.
                repres = "";
                break;
            case MOD:
                // The syntax object writes the modulo expression, and the result is wrapped in
                // parentheses.
                repres = OPEN_PAR + sqlSyntax.convertModOperation(leftOperand.toSql(runner, sqlSyntax, isRecSel,
                        false), rightOperand.toSql(runner, sqlSyntax, isRecSel, false)) + CLOSE_PAR;
                break;
            case PERCENTAGE:
                // Renders as "((a*100.0)/b)" with the multiplication first.
                repres = "((" + leftStr + "*100.0" + CLOSE_PAR + "/" + rightStr + CLOSE_PAR;
                break;
            case EXPONENT:
                // Uses the JDBC escape function POWER in its {fn ...} form.
                repres = "{fn POWER(" + leftStr + ", " + rightStr + ")}";
                break;
            default:
                break;
        }

        if (repres == null) {

            // The generic form is "(left op right)". Codes without an entry throw the SQL
            // conversion error at this node's position.
            String opString = OPERATIONS_SF.get(operation);
            if (opString == null) {
                throw ASTUtils.createSQLError(getPosition());
            }
            repres = OPEN_PAR + leftStr + opString + rightStr + CLOSE_PAR;
        }
        return repres;
    }

    /**
     * Builds Function 1086 with the arguments start, end and the string. A range index must be a
     * constant Objekt holding a FormulaRange, and its bounds become nodes through getNumber. A
     * single index is used as both start and end. A missing or non-numeric bound gives null, which
     * sends toSql to its generic path.
     */
    private Evaluable getStringSubscriptReplacement() {
        Evaluable start;
        Evaluable end;
        if (Formula.isRange(recentValueTypeLeft)) {
            if (!(leftOperand instanceof Objekt) || !(((Objekt) leftOperand).value instanceof FormulaRange)) {
                return null;
            }
            Object value = ((Objekt) leftOperand).value;
            start = getNumber(((FormulaRange) value).from);
            end = getNumber(((FormulaRange) value).to);
        } else {
            start = leftOperand;
            end = leftOperand;
        }
        if (start == null || end == null) {
            return null;
        }
        return new Function(1086, new Evaluable[] {
            start, end, rightOperand
        }, getPosition());
    }

    /**
     * An Evaluable is used as is, a Number is wrapped as a code 6 constant, and anything else,
     * including null, gives null.
     */
    private Evaluable getNumber(Object number) {
        if (number instanceof Evaluable) {
            return (Evaluable) number;
        } else if (number instanceof Number) {
            return new Objekt(number, 6, getPosition());
        }
        return null;
    }

    /**
     * True only for SUBSCRIPT whose result code is 11 and whose right operand code does not pass
     * Formula.isArray. Calling getValueType also fills the type caches. A type error is only
     * logged in debug mode and counts as false.
     */
    private boolean isStringSubscript(IFormulaRunner runner) {
        try {
            int type = getValueType(runner);
            if (operation == SUBSCRIPT && type == 11 && !Formula.isArray(recentValueTypeRight)) {
                return true;
            }
        } catch (ReportException e) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(e);
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    EvaluableBase duplicate() {
        // The copy shares the operand subtrees with this node and takes over the cached type codes
        // and the last value. Passing the already rewritten code through the constructor leaves it
        // unchanged.
        Operation duplicate = new Operation(operation, leftOperand, rightOperand, getPosition());
        duplicate.recentValueTypeLeft = recentValueTypeLeft;
        duplicate.recentValueTypeRight = recentValueTypeRight;
        duplicate.value = value;
        return duplicate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Evaluable optimizeInternal(IFormulaRunner runner) throws ReportException {
        // Operands are optimized first and replaced in place, so the tests below see their folded
        // forms.
        if (leftOperand != null) {
            leftOperand = leftOperand.optimize(runner);
        }
        if (rightOperand != null) {
            rightOperand = rightOperand.optimize(runner);
        }
        try {
            // An absent operand counts as constant, so a unary node over a constant folds too.
            boolean leftExpr = ((leftOperand == null) || (leftOperand instanceof Objekt));
            boolean rightExpr = ((rightOperand == null) || (rightOperand instanceof Objekt));

            if (leftExpr && rightExpr) {

                // With both sides constant, the node is evaluated now and replaced by an Objekt
                // holding the result and this node's type code; for example, 2 + 3 becomes a
                // constant holding 5.
                Object value2 = eval(runner);
                return new Objekt(value2, getValueType(runner), getPosition());
            } else {
                //optimization for runtime constants
                if (runner.isDesignEnvironment()) {
                    // In the design environment, sides that are constants or RuntimeConstants,
                    // with at least one RuntimeConstant because the all-constant case has
                    // returned, make the node a RuntimeConstant that carries only its type code.
                    boolean rtLeft = (leftOperand == null) || (leftOperand instanceof RuntimeConstant);
                    boolean rtRight = (rightOperand == null) || (rightOperand instanceof RuntimeConstant);
                    if ((leftExpr || rtLeft) && (rightExpr || rtRight)) {
                        return new RuntimeConstant(getValueType(runner));
                    }
                }

                switch (operation) {
                    case OR: {
                        // A constant TRUE side makes OR a constant TRUE, and a constant FALSE side
                        // reduces it to the other operand, so FALSE OR x becomes x.
                        if (leftOperand instanceof Objekt) {
                            Object left = leftOperand.eval(runner);
                            if (left.equals(Boolean.TRUE)) {
                                return new Objekt(Boolean.TRUE, getValueType(runner), getPosition());
                            }
                            if (left.equals(Boolean.FALSE)) {
                                return rightOperand;
                            }

                            if (rightOperand instanceof Objekt) {
                                if (left instanceof Integer) {
                                    Object right = rightOperand.eval(runner);
                                    if (right instanceof Integer) {
                                        return new Objekt(
                                                new Integer(((Integer) left).intValue() & ((Integer) right).intValue()),
                                                getValueType(runner), getPosition());
                                    }
                                }
                            }
                        } else if (rightOperand instanceof Objekt) {
                            Object right = rightOperand.eval(runner);
                            if (right.equals(Boolean.TRUE)) {
                                return new Objekt(Boolean.TRUE, getValueType(runner), getPosition());
                            }
                            if (right.equals(Boolean.FALSE)) {
                                return leftOperand;
                            }

                        }
                        break;
                    }
                    case AND: {

                        // A constant TRUE side reduces AND to the other operand, and a constant
                        // FALSE side makes it a constant FALSE, so x AND TRUE becomes x.
                        if (leftOperand instanceof Objekt) {
                            Object left = leftOperand.eval(runner);
                            if (left.equals(Boolean.TRUE)) {
                                return rightOperand;
                            }
                            if (left.equals(Boolean.FALSE)) {
                                return new Objekt(Boolean.FALSE, getValueType(runner), getPosition());
                            }
                            if (rightOperand instanceof Objekt) {
                                if (left instanceof Integer) {
                                    Object right = rightOperand.eval(runner);
                                    if (right instanceof Integer) {
                                        return new Objekt(
                                                new Integer(((Integer) left).intValue() & ((Integer) right).intValue()),
                                                getValueType(runner), getPosition());
                                    }
                                }
                            }
                        } else if (rightOperand instanceof Objekt) {
                            Object right = rightOperand.eval(runner);
                            if (right.equals(Boolean.TRUE)) {
                                return leftOperand;
                            }
                            if (right.equals(Boolean.FALSE)) {
                                return new Objekt(Boolean.FALSE, getValueType(runner), getPosition());
                            }
                        }
                        break;
                    }
                    case NOT: {

                        // Double negation is removed: NOT NOT x becomes x.
                        if (rightOperand instanceof Operation) {
                            if (((Operation) rightOperand).operation == NOT) {
                                return ((Operation) rightOperand).rightOperand;
                            }
                        }

                        break;
                    }
                    case IN: {

                        // A constant right whose valueType is 256 or more and whose array is empty
                        // makes IN a constant FALSE.
                        if (rightOperand instanceof Objekt) {
                            Objekt obj = (Objekt) rightOperand;
                            if (obj.valueType >= 256) {
                                Object[] o = (Object[]) obj.value;
                                if (o.length == 0) {
                                    return new Objekt(Boolean.FALSE, getValueType(runner), getPosition());
                                }
                            }
                        }

                        break;
                    }
                    case NOT_EQUAL:
                    case EQUAL: {
                        // Comparing with a konst 2400 constant becomes Function 1222 on the other
                        // operand, wrapped in NOT for NOT_EQUAL, and that result is optimized
                        // again. Other constants go to getPartiallyConstantEqualsOptimized. The
                        // left side is tested first.
                        boolean equal = operation == EQUAL;
                        if (leftOperand instanceof Objekt) {
                            if (((Objekt) leftOperand).konst == 2400) {
                                return getIsNull(rightOperand, equal).optimize(runner);
                            }
                            return getPartiallyConstantEqualsOptimized(runner, (Objekt) leftOperand, rightOperand, equal);
                        } else if (rightOperand instanceof Objekt) {
                            if (((Objekt) rightOperand).konst == 2400) {
                                return getIsNull(leftOperand, equal).optimize(runner);
                            }
                            return getPartiallyConstantEqualsOptimized(runner, (Objekt) rightOperand, leftOperand, equal);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Any failure while folding is rethrown, wrapped, in the design environment; at run
            // time it is dropped and the node is returned unchanged.
            if (runner.isDesignEnvironment()) {
                throw ASTUtils.wrapException(e, this);
            }
        }
        return this;
    }

    private Evaluable getIsNull(Evaluable operand, boolean equal) {
        // EQUAL returns the function node itself, and NOT_EQUAL wraps it in a NOT node.
        Function function = new Function(1222, new Evaluable[] {
            operand
        }, getPosition());
        if (equal) {
            return function;
        }
        return new Operation(NOT, null, function, getPosition());
    }

    private boolean isConstantNull(Evaluable e) {
        // Used by eval to let EQUAL and NOT_EQUAL compare null values against such a constant.
        return (e instanceof Objekt) && (((Objekt) e).konst == 2400);
    }

    private Evaluable getPartiallyConstantEqualsOptimized(IFormulaRunner runner, Objekt c, Evaluable notConstant, boolean equal)
            throws ReportException {
        // x = TRUE becomes x and x = FALSE becomes NOT x, and NOT_EQUAL gives the opposite pair.
        // An empty constant array gives a constant FALSE of code 8. Any other constant, including
        // a null value, keeps this node.
        Object value = c.eval(runner);
        if (value == null) {
            return this;
        } else if (value.equals(Boolean.TRUE)) {
            if (equal) {
                return notConstant;
            }
            return new Operation(NOT, null, notConstant, getPosition());
        } else if (value.equals(Boolean.FALSE)) {
            if (equal) {
                return new Operation(NOT, null, notConstant, getPosition());
            }
            return notConstant;
        } else if (value instanceof Object[]) {
            if (((Object[]) value).length == 0) {
                return new Objekt(Boolean.FALSE, 8, getPosition());
            }
        }
        return this;
    }

    /**
     * @param leftStr the SQL of the left operand
     * @param array the values and ranges to check
     * @param runner the formula runner
     * @param sqlSyntax the SQL syntax
     * @param isRecSel passed to the SQL conversion of the values
     * @return string
     * @throws ReportException if a value can't be converted
     */
    private static String inArraySql(String leftStr, Object[] array, IFormulaRunner runner, SqlSyntax sqlSyntax,
            boolean isRecSel) throws ReportException {
        // A null array counts as empty and ends up as the syntax's false literal.
        if (array == null) {
            array = new Object[0];
        }
        // Plain values share one IN list, and each range, whether bare or inside an Objekt,
        // becomes its own bound test; all parts are joined with OR. For x with the array [a, b, c
        // TO d], the result is "((x IN (a,b)) OR ((x >= c AND x <= d)))".
        ArrayList<Object> normal = new ArrayList<Object>();
        ArrayList<Object> range = new ArrayList<Object>();
        for (int j = 0; j < array.length; j++) {
            if ((array[j] instanceof Objekt && ((Objekt) array[j]).value instanceof FormulaRange) || (array[j] instanceof FormulaRange)) {
                range.add(array[j]);

            } else {
                normal.add(array[j]);
            }
        }
        StringBuilder buf = new StringBuilder(array.length * 10);
        buf.append(OPEN_PAR);
        String sqlStr;
        {

            // !!! IN Syntax:
            // SELECT * FROM K WHERE (K.Filiale IN ('a','b','c') )
            // NOT
            // SELECT * FROM K WHERE (K.Filiale IN (true, false) )
            // Datum IN (35, datenext())
            // NOT
            // Datum IN 35, datenext()
            if (normal.size() > 0) {
                Iterator<Object> iter = normal.iterator();
                buf.append(OPEN_PAR);
                buf.append(leftStr);
                buf.append(" IN ("); //$NON-NLS-1$
                boolean first = true;
                while (iter.hasNext()) {
                    Object next = iter.next();
                    if (first) {
                        first = false;
                    } else {
                        buf.append(',');
                    }
                    String nextStr;
                    // An element that is an Evaluable node renders through its own toSql, and a
                    // raw value renders through Objekt.toSql.
                    if (next instanceof Evaluable) {
                        nextStr = ((Evaluable) next).toSql(runner, sqlSyntax, isRecSel, false);
                    } else {
                        nextStr = Objekt.toSql(next, runner, sqlSyntax);
                    }
                    buf.append(nextStr);
                }
                buf.append("))"); //$NON-NLS-1$
                if (range.size() > 0) {
                    buf.append(" OR ");
                }
            }
        }
        if (range.size() > 0) {
            buf.append(OPEN_PAR);
            boolean first = true;
            Iterator<Object> iterator = range.iterator();
            while (iterator.hasNext()) {
                if (first) {
                    first = false;
                } else {
                    buf.append(" OR ");
                }
                buf.append(OPEN_PAR);
                Object n = iterator.next();
                FormulaRange range2;
                if (n instanceof FormulaRange) {
                    range2 = (FormulaRange) n;
                } else {
                    range2 = (FormulaRange) ((Objekt) n).value;
                }
                // Bounds map directly to >=, >, <= or < according to their inclusion flags, with
                // no day adjustment for dates; a missing bound is left out.
                if (range2.getFrom() != null) {
                    int operator;
                    if (range2.isLowLimitIncluded()) {
                        operator = GREATER_THAN;
                    } else {
                        operator = GREATER;
                    }

                    String repres =
                            new Objekt(range2.getFrom(), range2.getValueType(runner), null).toSql(runner, sqlSyntax,
                                    isRecSel, false);
                    buf.append(leftStr);
                    buf.append(OPERATIONS_SF.get(operator));
                    buf.append(repres);
                }
                if (range2.getTo() != null) {
                    if (range2.getFrom() != null) {
                        buf.append(" AND ");
                    }

                    int operator;
                    if (range2.isHighLimitIncluded()) {
                        operator = LESS_THAN;
                    } else {
                        operator = LESS;
                    }
                    String repres =
                            new Objekt(range2.getTo(), range2.getValueType(runner), null).toSql(runner, sqlSyntax,
                                    isRecSel, false);
                    buf.append(leftStr);
                    buf.append(OPERATIONS_SF.get(operator));
                    buf.append(repres);
                }

                buf.append(CLOSE_PAR);
            }
            buf.append(CLOSE_PAR);
        }
        buf.append(CLOSE_PAR);
        // An empty array leaves only the two outer parentheses, so the result is the syntax's
        // false literal.
        if (buf.length() == 2) {
            /* empty array */
            sqlStr = sqlSyntax.convertToBoolean(false);
        } else {
            sqlStr = buf.toString();
        }
        return sqlStr;
    }

    /**
     * Transform PREFIX[*] to PREFIX[POST_A] or (PREFIX[POST_B]) or ... To search for any values prefixed by the
     * associated prefixes in the array.
     *
     * @param leftStr the SQL of the left operand
     * @param array the prefixes
     * @param runner the formula runner
     * @param sqlSyntax the SQL syntax
     * @return string
     * @throws ReportException if a value can't be converted
     */
    private static String startswithArraySql(String leftStr, Object[] array, IFormulaRunner runner, SqlSyntax sqlSyntax)
            throws ReportException {

        // Each element becomes "x LIKE pattern", joined by OR inside one pair of parentheses. If
        // two constants render as 'a' and 'b', the result is "(x LIKE 'a%' OR x LIKE 'b%')".
        StringBuilder buf = new StringBuilder(array.length * 10);
        buf.append(OPEN_PAR);
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                buf.append(" OR ");
            }
            buf.append(leftStr).append(" LIKE ");
            String expVal;

            // A non-constant Evaluable gets '%' appended through sqlConcat. A constant gets the
            // same '*' to '%' rewrite and trailing "%'" as the single-value STARTS_WITH.
            if (!(array[i] instanceof Objekt) && array[i] instanceof Evaluable) {
                String expression = ((Evaluable) array[i]).toSql(runner, sqlSyntax, false, false);
                expVal = sqlSyntax.sqlConcat(expression, "'%'");
            } else {
                String rightTemp2 = Objekt.toSql(array[i], runner, sqlSyntax).replace('*', '%');
                rightTemp2 = rightTemp2.substring(0, rightTemp2.length() - 1);
                rightTemp2 += "%'"; //$NON-NLS-1$

                expVal = rightTemp2;
            }

            buf.append(expVal);
        }
        buf.append(CLOSE_PAR);
        // An empty array leaves only the parentheses, and the result is an empty string.
        if (buf.length() == 2) {
            return "";
        }
        return buf.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferencing(IFormulaRunner runner) throws ReportException {
        // Passes referencing on to both operands, left first, and skips a missing operand.
        if (leftOperand != null) {
            leftOperand.setReferencing(runner);
        }
        if (rightOperand != null) {
            rightOperand.setReferencing(runner);
        }
    }

    private String checkDateAdjustToSql(Evaluable operand, int operator, IFormulaRunner runner, SqlSyntax sqlSyntax,
            boolean isRecSel, boolean onlyExplicitVariableNames) throws ReportException {
        // Returns the operator text followed by the operand's SQL, such as " >= " plus the bound,
        // for toSql to prefix with leftStr. A missing operand gives "", so that side is left out.
        // For a code 9 operand, > becomes >= and <= becomes <, with the operand wrapped in
        // Function 1124 with the arguments "d" and 1, both flagged as function parameters.
        if (operand != null) {
            if (operand.getValueType(runner) == 9) {
                // exclusive lower and inclusive upper bounds of a date are moved to the next day
                switch (operator) {
                    case GREATER: {
                        operator = GREATER_THAN;

                        Objekt interval = new Objekt("d", 11, getPosition());
                        Objekt number = new Objekt(Integer.valueOf(1), 6, getPosition());
                        interval.setFunctionParameter(true);
                        number.setFunctionParameter(true);
                        operand = new Function(1124, new Evaluable[] {
                            interval, number, operand
                        }, getPosition());
                        break;
                    }
                    case GREATER_THAN:
                    case LESS:
                        break;
                    case LESS_THAN: {

                        operator = LESS;
                        Objekt interval = new Objekt("d", 11, getPosition());
                        Objekt number = new Objekt(Integer.valueOf(1), 6, getPosition());
                        interval.setFunctionParameter(true);
                        number.setFunctionParameter(true);
                        operand = new Function(1124, new Evaluable[] {
                            interval, number, operand
                        }, getPosition());
                        break;
                    }
                    default:
                        return OPERATIONS_SF.get(operator) + operand.toSql(runner, sqlSyntax, isRecSel, onlyExplicitVariableNames);
                }
            }
            return OPERATIONS_SF.get(operator) + operand.toSql(runner, sqlSyntax, isRecSel, onlyExplicitVariableNames);
        }
        return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EvaluableInternal[] getParameters() {
        // Collects both operands through addEvaluable, left first, and returns null rather than an
        // empty array when nothing was added.
        List<EvaluableInternal> result = new ArrayList<EvaluableInternal>();
        addEvaluable(this.leftOperand, result);
        addEvaluable(this.rightOperand, result);
        if (result.size() > 0) {
            return result.toArray(new EvaluableInternal[result.size()]);
        }
        return null;
    }

    /**
     * Checks whether the formula string is processed within record selection.
     *
     * @param runner the formula runner
     * @return true if the formula string is processed within record selection, false otherwise
     */
    private boolean isInRecordSelection(IFormulaRunner runner) {
        // No current formula field means false; otherwise only formula type 1 counts.
        if (runner.getCurrentFmField() != null) {
            return runner.getCurrentFmField().getFormulaType() == 1;
        }
        return false;
    }
}
