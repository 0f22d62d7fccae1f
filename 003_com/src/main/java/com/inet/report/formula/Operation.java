/*
 * Evaluates, type-checks, simplifies and translates to SQL one operator node of a parsed formula
 * tree: an int operator code with up to two child Formula operands, where unary operators use only
 * the right one. eval computes the operands and dispatches on the operator, calling matchesIn,
 * withinRange, subscript and addNumberToDate for membership, ranges, indexing and date arithmetic.
 * getValueType derives a result type code and caches the operand type codes in leftType and
 * rightType; eval fills that cache first when short-circuit evaluation is off. optimize folds
 * constant subtrees by calling eval, and toSql builds SQL from the sqlSymbols table and the
 * toSqlIn, toSqlLike and toSqlOperand helpers.
 */
package com.inet.report.formula;

import com.inet.lib.list.IntStringMap;
import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.Field;
import com.inet.report.FormulaCurrency;
import com.inet.report.FormulaRange;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The operation formula node class. Represents all operations (AND, OR, EQUAL,
 * etc). Note that it includes also the LITERAL operator.
 */
public class Operation extends FormulaNode implements Serializable
{

    /**
     * The left operand of the operation.
     */
    private Formula leftOperand;

    /**
     * The right operand of the operation.
     */
    private Formula rightOperand;

    /**
     * The operator of the operation.
     */
    private int operator;

    /**
     * Language independent symbols to be used in the database dependent query
     */
    static final IntStringMap sqlSymbols;

    //Cache for the types
    private int leftType = Integer.MIN_VALUE;

    /**
     * Integer.MIN_VALUE in either cache field means "not yet computed". getValueType writes both
     * fields together and reads them back only when both are set. For unary operators the stored
     * left code is -1, which still counts as set.
     */
    private int rightType = Integer.MIN_VALUE;

    /*
     * Operators
     */
    public static final int OR = 109;

    /**
     * eval tests operator <= IMP to pick out OR, AND, XOR, EQV and IMP (109 to 116). Any new code
     * at or below 116 would join that logical group.
     */
    public static final int AND = 112;

    public static final int XOR = 114;

    public static final int EQV = 115;

    public static final int IMP = 116;

    public static final int NOT = 124;

    public static final int LIKE = 132;

    public static final int STARTS_WITH = 133;

    public static final int SUBSCRIPT = 134;

    /** Operator in. */
    public static final int IN = 135;

    public static final int EQUAL = 141;

    public static final int NOT_EQUAL = 142;

    public static final int GREATER = 143;

    public static final int GREATER_THAN = 144;

    public static final int LESS = 145;

    public static final int LESS_THAN = 146;

    public static final int CONCAT = 150;

    /**
     * eval returns null for LITERAL through its default branch, and getValueType returns -1 for
     * it.
     */
    public static final int LITERAL = 162;

    // intervals
    /** Operator to indicate a value between two given values. */
    public static final int TO = 170;

    /** Operator to indicate a value between two given values without the maximum value. */
    public static final int TO_EXCL_RIGHT = 171;

    /** Operator to indicate a value between two given values without the minimum value. */
    public static final int TO_EXCL_LEFT = 172;

    /** Operator to indicate a value between two given values without the minimal value and the maximum value. */
    public static final int TO_EXCL_BOTH = 173;

    /** Operator to indicate a value from a minimal value. */
    public static final int UP_FROM = 174;

    /** Operator to indicate a value from a minimal value without the minimal value. */
    public static final int UP_FROM_EXCL = 175;

    /** Operator to indicate a value up to a maximal value. */
    public static final int UP_TO = 176;

    /** Operator to indicate a value up to a maximal value without the the maximum value. */
    public static final int UP_TO_EXCL = 177;

    /**
     * eval's null-to-zero rules test the span SUBTRACT to EXPONENT (181 to 240). That span also
     * holds ADD, MOD, both divisions, MULTIPLY, PERCENTAGE, the two sign operators and
     * CURRENCY_SYMBOL, so any code placed in it is treated as numeric there.
     */
    public static final int SUBTRACT = 181;

    public static final int ADD = 182;

    public static final int MOD = 190;

    public static final int DIVIDE_INTEGER = 200;

    public static final int DIVIDE = 210;

    public static final int MULTIPLY = 211;

    public static final int PERCENTAGE = 212;

    public static final int POSITIVE_VALUE = 220;

    public static final int NEGATIVE_VALUE = 221;

    public static final int CURRENCY_SYMBOL = 230;

    public static final int EXPONENT = 240;

    private static final char OPEN_PAR = '(';

    private static final char CLOSE_PAR = ')';

    /**
     * Holds the result of the latest eval, written by the branches that return through "value =
     * ...". Branches that return directly, such as the short-circuit exits, the Time arithmetic
     * and CONCAT, leave the previous value in place.
     */
    private Object value;

    /**
     * Class constructor specifying the operator, left and right operands.
     *
     * @param operator the operator of the operation.
     * @param left the left operand of the operation.
     * @param right the right operand of the operation.
     * @param span the source position in the formula string.
     */
    public Operation( final int operator, final Formula left, final Formula right, final SourceSpan span )
    {
        super( span );
        this.operator = operator;
        this.leftOperand = left;
        this.rightOperand = right;
        // With no left operand, ADD and SUBTRACT become the unary POSITIVE_VALUE and
        // NEGATIVE_VALUE. This way "-x" is evaluated, typed and rendered to SQL through the unary
        // paths, which read only the right operand. Other operators keep their code even when the
        // left side is null.
        if( this.leftOperand == null )
        {
            switch( this.operator )
            {
                case Operation.SUBTRACT:
                this.operator = Operation.NEGATIVE_VALUE;
                break;
                case Operation.ADD:
                this.operator = Operation.POSITIVE_VALUE;
                break;
                default:
                break;
            }
        }
    }

    /**
     * Gets the left operand of the operation.
     *
     * @return the left operand of the operation.
     */
    public Formula getLeftOperand()
    {
        return this.leftOperand;
    }

    /**
     * Gets the right operand of the operation.
     *
     * @return the right operand of the operation.
     */
    public Formula getRightOperand()
    {
        return this.rightOperand;
    }

    /**
     * Gets the operator of the operation.
     *
     * @return the operator of the operation.
     */
    public int getOperator()
    {
        return this.operator;
    }

    /**
     * Evaluates the operation.
     *
     * @param ec the evaluation context.
     * @return the result of the operation.
     * @throws ReportException if there is an error in the evaluation.
     */
    public Object eval( EvalContext ec ) throws ReportException
    {
        Object leftValue;
        Object rightValue;

        // Optimize boolean values
        if( operator <= Operation.IMP
            && leftOperand instanceof ConstantFormula
            && ((ConstantFormula)leftOperand).kind == 2400
            && ec.isShortCircuit() )
        {
            // In short-circuit mode, a logical operator (OR through IMP) whose left operand is a
            // ConstantFormula of kind 2400 yields FALSE at once, before either operand is
            // evaluated. The same rule is applied to the right operand further down.
            value = Boolean.FALSE;
            return value;
        }

        // The operand type cache is filled only outside short-circuit mode. In short-circuit mode,
        // leftType and rightType can still hold Integer.MIN_VALUE when they are handed to
        // evaluateOperand below. Any type error raised by getValueType surfaces here, before any
        // operand is evaluated.
        if( leftType == Integer.MIN_VALUE && !ec.isShortCircuit() )
        {
            // Make sure that leftType and rightType are initialized
            getValueType( ec );
        }

        // Evaluate the left operand
        leftValue = operator != Operation.NOT && leftOperand != null ? FormulaCalendar.evaluateOperand( leftOperand, getSourceSpan(), leftType, ec ) : null;

        // Optimize boolean values
        if( operator <= Operation.IMP
            && rightOperand instanceof ConstantFormula
            && ((ConstantFormula)rightOperand).kind == 2400
            && ec.isShortCircuit() )
        {
            // This right-side test runs after the left operand has already been evaluated. So for
            // a right constant of kind 2400, the left evaluation still takes place before FALSE is
            // returned.
            value = Boolean.FALSE;
            return value;
        }

        // Optimize boolean values
        if( operator == Operation.OR
            && leftValue != null
            && leftValue instanceof Boolean
            && (((Boolean)leftValue).booleanValue() == true)
            && ec.isShortCircuit() )
        {
            // OR stops after a TRUE left value without evaluating the right operand. Like the AND
            // exit below, it does not update the value field.
            return Boolean.TRUE;
        }
        // Optimize boolean values
        if( operator == Operation.AND
            && leftValue != null
            && leftValue instanceof Boolean
            && (((Boolean)leftValue).booleanValue() == false)
            && ec.isShortCircuit() )
        {
            // AND stops after a FALSE left value, so the right operand is not evaluated in that
            // case.
            return Boolean.FALSE;
        }

        // Evaluate the right operand
        rightValue = FormulaCalendar.evaluateOperand( rightOperand, getSourceSpan(), rightType, ec );

        // With a non-zero null behaviour, the NULL_VALUE marker on either side becomes the result
        // before any operator logic runs; e.g. 5 + NULL_VALUE gives NULL_VALUE. With behaviour 0
        // the marker is passed to the operator cases like any other object.
        if( ec.getNullBehavior() != 0 && (leftValue == NULL_VALUE || rightValue == NULL_VALUE) )
        {
            return NULL_VALUE;
        }
        // If the operation is numeric and one of the operands is null treat it as 0
        if( leftValue == null && rightValue instanceof Number && operator >= Operation.SUBTRACT
            && operator <= Operation.EXPONENT && ec.isShortCircuit() )
        {
            // In short-circuit mode a null left value beside a Number right becomes 0.0 for every
            // operator from SUBTRACT to EXPONENT. So null - 5 gives 0.0 - 5 = -5.0, and null + 5
            // gives 5.0.
            leftValue = new Double( 0.0 );
        }
        // If the operation is numeric and one of the operands is null treat it as 0
        if( leftValue instanceof Number && rightValue == null && operator >= Operation.SUBTRACT
            && operator <= Operation.EXPONENT && operator != Operation.DIVIDE && operator != Operation.DIVIDE_INTEGER && ec.isShortCircuit() )
        {
            // A null right value is replaced by 0.0 except for DIVIDE and DIVIDE_INTEGER, which
            // keep the null and return null below. MOD and PERCENTAGE are not excluded and reach
            // their zero checks, so in short-circuit mode 7 MOD null raises DivZero.
            rightValue = new Double( 0.0 );
        }
        // If both are null avoid NullPointerExceptions in the operations
        if( leftValue == null && rightValue == null )
        {
            // Two null operands end evaluation with null for every operator. NOT, and a sign or
            // currency operator built without a left operand, always have a null left value, so
            // over a null operand they return null here.
            return null;
        }

        switch( operator )
        {
            case Operation.ADD:
            // Outside short-circuit mode a single null operand is not replaced by zero, so ADD
            // with one null side returns null.
            if( leftValue == null || rightValue == null )
            {
                value = null;
                return value;
            }
            // Array addition wraps a scalar side into a one-element array and copies both arrays
            // end to end. For example, [1, 2] + 3 gives [1, 2, 3], and 3 + [1, 2] gives [3, 1, 2].
            if( leftValue instanceof Object[] || rightValue instanceof Object[] )
            {
                Object[] newLeftValue;
                Object[] newRightValue;
                Object[] newValue;

                if( rightValue instanceof Object[] == false )
                {
                    rightValue = new Object[]
                        {
                            rightValue
                    };
                }
                else if( leftValue instanceof Object[] == false )
                {
                    leftValue = new Object[]
                        {
                            leftValue
                    };
                }
                newLeftValue = (Object[])leftValue;
                newRightValue = (Object[])rightValue;
                // Concatenate the arrays
                newValue = new Object[newLeftValue.length + newRightValue.length];
                System.arraycopy( leftValue, 0, newValue, 0, newLeftValue.length );
                System.arraycopy( rightValue, 0, newValue, newLeftValue.length, newRightValue.length );
                return value = newValue;
            }
            // Text on either side turns ADD into concatenation, converting the other side with
            // String.valueOf; e.g. "Total " + 5.0 gives "Total 5.0". This test comes before the
            // numeric and date cases, so a String next to a Date also concatenates.
            if( leftValue instanceof String || rightValue instanceof String )
            {
                String leftS = String.valueOf( leftValue );
                String rightS = String.valueOf( rightValue );
                return value = leftS + rightS;
            }
            // A FormulaCurrency left operand keeps the currency result type when the right side is
            // a currency or any Number. The sum is taken on the two double values.
            if( leftValue instanceof FormulaCurrency
                && (rightValue instanceof FormulaCurrency || rightValue instanceof Number) )
            {
                return value = new FormulaCurrency( ((Number)leftValue).doubleValue() + ((Number)rightValue).doubleValue() );
            }
            if( leftValue instanceof Number )
            {
                if( rightValue instanceof Number )
                {
                    // Two Numbers of any class are summed as doubles, so integer inputs also yield
                    // a Double; e.g. 2 + 3 gives 5.0.
                    return value = new Double( ((Number)leftValue).doubleValue() + ((Number)rightValue).doubleValue() );
                }
                else if( rightValue instanceof Time )
                {
                    // Number + Time adds the integer part of the number as seconds through the
                    // calendar, then rebuilds a Time from hour, minute and second. The date part
                    // is dropped and the sum wraps at midnight; e.g. 30 + 23:59:50 gives 00:00:20.
                    int seconds = ((Number)leftValue).intValue();
                    Calendar calendar = CalendarUtils.getCalendar( ec.getLocale() );

                    calendar.setTime( (java.util.Date)rightValue );
                    calendar.add( Calendar.SECOND, seconds );

                    return new Time( calendar.get( Calendar.HOUR_OF_DAY ), calendar.get( Calendar.MINUTE ), calendar.get( Calendar.SECOND ) );
                }
                else if( rightValue instanceof java.sql.Date )
                {
                    // Time is tested before java.sql.Date, and java.sql.Date before
                    // java.util.Date, because both Time and java.sql.Date extend java.util.Date.
                    // Here the integer part of the number goes to dateAdd with unit "d", and the
                    // result is rewrapped so it stays a java.sql.Date; e.g. 1.9 is passed as 1.
                    java.sql.Date retval;
                    Integer number = new Integer( ((Number)leftValue).intValue() );
                    retval = new java.sql.Date( FormulaCalendar.dateAdd( "d", number, rightValue ).getTime() );
                    return value = retval;
                }
                else if( rightValue instanceof java.util.Date )
                {
                    // Any other java.util.Date, such as a Timestamp, gets the integer part of the
                    // number through dateAdd with unit "d". The result of dateAdd is returned as
                    // is.
                    return value = FormulaCalendar.dateAdd( "d", new Integer( ((Number)leftValue).intValue() ), rightValue );
                }
            }
            else if( leftValue instanceof Time )
            {
                if( rightValue instanceof Number )
                {
                    // Time + Number mirrors Number + Time: whole seconds are added with
                    // wrap-around at midnight, and the date part is dropped. For example, 23:00:00
                    // + 7200 gives 01:00:00.
                    int seconds = ((Number)rightValue).intValue();
                    Calendar calendar = CalendarUtils.getCalendar( ec.getLocale() );

                    calendar.setTime( (java.util.Date)leftValue );
                    calendar.add( Calendar.SECOND, seconds );

                    return new Time( calendar.get( Calendar.HOUR_OF_DAY ), calendar.get( Calendar.MINUTE ), calendar.get( Calendar.SECOND ) );
                }
                else if( rightValue instanceof Time )
                {
                    // Two Time values cannot be added. The error names NUMBER or DATE as the
                    // accepted right types.
                    throw FormulaException.create( ErrorCode.RightValueReq,
                                                   getSourceSpan(),
                                                   "add",
                                                   "TIME",
                                                   "NUMBER " + LocalizedMessages.getMsg( "or" ) + " DATE" );
                }
                else if( rightValue instanceof java.sql.Date )
                {
                    // Time + Date reads the hour of day, minute and second from the time, adds
                    // them to the date and returns a Timestamp. For example, a date at midnight
                    // plus 08:15:30 gives that date at 08:15:30; the time's milliseconds are not
                    // carried over.
                    Calendar calendar = CalendarUtils.getCalendar( ec.getLocale() );

                    calendar.setTime( (java.util.Date)leftValue );
                    int hours = calendar.get( Calendar.HOUR_OF_DAY );
                    int minutes = calendar.get( Calendar.MINUTE );
                    int seconds = calendar.get( Calendar.SECOND );
                    calendar.setTime( (java.util.Date)rightValue );
                    calendar.add( Calendar.HOUR, hours );
                    calendar.add( Calendar.MINUTE, minutes );
                    calendar.add( Calendar.SECOND, seconds );
                    return new java.sql.Timestamp( calendar.getTimeInMillis() );
                }
            }
            else if( leftValue instanceof java.util.Date )
            {
                if( rightValue instanceof Number )
                {
                    // Date + Number goes through addNumberToDate, which, unlike the Number + Date
                    // branches, also adds the fractional part as hours, minutes and seconds. A
                    // java.sql.Date on the left also passes this java.util.Date test, so it too
                    // gets a Timestamp back.
                    return value = addNumberToDate( ((Number)rightValue), (java.util.Date)leftValue, ec
                                                                                                             .getLocale() );
                }
                else if( rightValue instanceof Time )
                {
                    // Date + Time mirrors Time + Date: the time-of-day fields of the right value
                    // are added to the left date, and a Timestamp is returned.
                    Calendar calendar = CalendarUtils.getCalendar( ec.getLocale() );
                    calendar.setTime( (java.util.Date)rightValue );
                    int hours = calendar.get( Calendar.HOUR_OF_DAY );
                    int minutes = calendar.get( Calendar.MINUTE );
                    int seconds = calendar.get( Calendar.SECOND );
                    calendar.setTime( (java.util.Date)leftValue );
                    calendar.add( Calendar.HOUR, hours );
                    calendar.add( Calendar.MINUTE, minutes );
                    calendar.add( Calendar.SECOND, seconds );
                    return new java.sql.Timestamp( calendar.getTimeInMillis() );
                }
                else if( rightValue instanceof java.util.Date )
                {
                    // Adding two dates is rejected with an error listing the right-hand types that
                    // are accepted.
                    throw FormulaException.create( ErrorCode.RightValueReq,
                                                   getSourceSpan(),
                                                   "add",
                                                   "DATE",
                                                   "NUMBNER " + LocalizedMessages.getMsg( "or" ) + " TIME" );
                }
            }
            else if( leftValue instanceof java.sql.Date && rightValue instanceof Number )
            {
                Integer number;
                java.sql.Date retval;
                number = new Integer( ((Number)rightValue).intValue() );
                retval = new java.sql.Date( FormulaCalendar.dateAdd( "d", number, leftValue ).getTime() );
                return value = retval;
            }
            // Pairings not matched by the cases above end in a plain numeric sum of the two
            // values.
            return value = new Double( ((Number)leftValue).doubleValue() + ((Number)rightValue).doubleValue() );

            case Operation.AND:
            // If either side is Boolean, a non-Boolean side counts as false. Two Integers are
            // combined bitwise; e.g. 12 AND 10 gives 8. Any other pair gives FALSE.
            if( leftValue instanceof Boolean || rightValue instanceof Boolean )
            {
                boolean b1 = leftValue instanceof Boolean ? ((Boolean)leftValue).booleanValue() : false;
                boolean b2 = rightValue instanceof Boolean ? ((Boolean)rightValue).booleanValue() : false;
                return value = b1 && b2 ? Boolean.TRUE : Boolean.FALSE;
            }
            // Bitwise operation
            if( leftValue instanceof Integer && rightValue instanceof Integer )
            {
                int i1 = ((Integer)leftValue).intValue();
                int i2 = ((Integer)rightValue).intValue();
                return new Integer( i1 & i2 );
            }
            return Boolean.FALSE;

            case Operation.OR:
            // Same rules as AND, but with a bitwise or for two Integers; e.g. 12 OR 10 gives 14.
            if( leftValue instanceof Boolean || rightValue instanceof Boolean )
            {
                boolean b1 = leftValue instanceof Boolean ? ((Boolean)leftValue).booleanValue() : false;
                boolean b2 = rightValue instanceof Boolean ? ((Boolean)rightValue).booleanValue() : false;
                return value = b1 || b2 ? Boolean.TRUE : Boolean.FALSE;
            }
            // Bitwise operation
            if( leftValue instanceof Integer && rightValue instanceof Integer )
            {
                int i1 = ((Integer)leftValue).intValue();
                int i2 = ((Integer)rightValue).intValue();
                return new Integer( i1 | i2 );
            }
            return Boolean.FALSE;

            case Operation.NOT:
            // NOT gives FALSE only for a Boolean TRUE. Any other non-null right value, including a
            // non-Boolean one, gives TRUE.
            return value = rightValue instanceof Boolean && ((Boolean)rightValue).booleanValue() ? Boolean.FALSE
                : Boolean.TRUE;

            case Operation.XOR:
            {
                // XOR, EQV and IMP treat a non-Boolean side as false; e.g. TRUE XOR 5 gives TRUE.
                boolean b1 = leftValue instanceof Boolean ? ((Boolean)leftValue).booleanValue() : false;
                boolean b2 = rightValue instanceof Boolean ? ((Boolean)rightValue).booleanValue() : false;
                return value = b1 ^ b2 ? Boolean.TRUE : Boolean.FALSE;
            }

            case Operation.EQV:
            {
                // EQV is TRUE when both sides have the same truth value, including two non-Boolean
                // sides, which both count as false.
                boolean b1 = leftValue instanceof Boolean ? ((Boolean)leftValue).booleanValue() : false;
                boolean b2 = rightValue instanceof Boolean ? ((Boolean)rightValue).booleanValue() : false;
                return value = b1 == b2 ? Boolean.TRUE : Boolean.FALSE;
            }

            case Operation.IMP:
            {
                // IMP is FALSE only when the left is TRUE and the right is FALSE, so FALSE IMP
                // anything gives TRUE.
                boolean b1 = leftValue instanceof Boolean ? ((Boolean)leftValue).booleanValue() : false;
                boolean b2 = rightValue instanceof Boolean ? ((Boolean)rightValue).booleanValue() : false;
                return value = b1 && !b2 ? Boolean.FALSE : Boolean.TRUE;
            }

            case Operation.LESS_THAN:
            {
                // Relational operators return null, not FALSE, when either side is null. The
                // ordering comes from the evaluator's compare, and LESS_THAN is the less-or-equal
                // test, matching its "<=" SQL symbol. For example, 3 LESS_THAN 3 gives TRUE, while
                // 3 LESS 3 gives FALSE.
                if( leftValue == null || rightValue == null )
                {
                    return null;
                }
                return value = ec.getEvaluator().compare( leftValue, rightValue ) <= 0 ? Boolean.TRUE : Boolean.FALSE;
            }

            case Operation.LESS:
            {
                if( leftValue == null || rightValue == null )
                {
                    return null;
                }
                return value = ec.getEvaluator().compare( leftValue, rightValue ) < 0 ? Boolean.TRUE : Boolean.FALSE;
            }

            case Operation.GREATER:
            {
                if( leftValue == null || rightValue == null )
                {
                    return null;
                }
                return value = ec.getEvaluator().compare( leftValue, rightValue ) > 0 ? Boolean.TRUE : Boolean.FALSE;
            }

            case Operation.GREATER_THAN:
            {
                if( leftValue == null || rightValue == null )
                {
                    return null;
                }
                // GREATER_THAN is the greater-or-equal test, so compare results of 0 and above
                // give TRUE.
                return value = ec.getEvaluator().compare( leftValue, rightValue ) >= 0 ? Boolean.TRUE : Boolean.FALSE;
            }

            case Operation.NOT_EQUAL:
            {
                if( leftValue == null || rightValue == null )
                {
                    return null;
                }
                // NOT_EQUAL is the plain negation of compare == 0. Unlike EQUAL below, it has no
                // array membership form.
                return value = ec.getEvaluator().compare( leftValue, rightValue ) != 0 ? Boolean.TRUE : Boolean.FALSE;
            }

            case Operation.EQUAL:
            {
                if( leftValue == null || rightValue == null )
                {
                    return null;
                }
                // EQUAL against an array is a membership test through matchesAnyValue; e.g. 3 =
                // [1, 3] gives TRUE. The right side is checked first, so with two arrays the whole
                // left array is compared as one value against each right element.
                if( rightValue instanceof Object[] == true )
                {
                    return value = matchesAnyValue( leftValue, ((Object[])rightValue), ec.getEvaluator(), ec.getLocale() );
                }
                if( leftValue instanceof Object[] == true )
                {
                    return value = matchesAnyValue( rightValue, ((Object[])leftValue), ec.getEvaluator(), ec.getLocale() );
                }
                return value = ec.getEvaluator().compare( leftValue, rightValue ) == 0 ? Boolean.TRUE : Boolean.FALSE;
            }

            case Operation.SUBTRACT:

            // Two Numbers subtract as doubles and give a Double; e.g. 10 - 2.5 gives 7.5.
            if( leftValue instanceof Number && rightValue instanceof Number )
            {
                return value = new Double( ((Number)leftValue).doubleValue()
                                                                 - ((Number)rightValue).doubleValue() );
            }
            else if( leftValue instanceof FormulaCurrency && rightValue instanceof FormulaCurrency )
            {
                return value = new FormulaCurrency( ((Number)leftValue).doubleValue()
                                                                                          - ((Number)rightValue).doubleValue() );
            }
            else if( leftValue == null || rightValue == null )
            {
                // A null side that was not replaced by zero gives null. This happens outside
                // short-circuit mode, or when the other side is not a Number.
                return null;
            }
            else if( leftValue instanceof Time && rightValue instanceof Number )
            {
                Calendar calendar;
                // Time - Number subtracts whole seconds with wrap-around at midnight and drops the
                // date part. For example, 00:00:10 - 20 gives 23:59:50.
                int seconds = ((Number)rightValue).intValue();
                calendar = CalendarUtils.getCalendar( ec.getLocale() );
                calendar.setTime( (java.util.Date)leftValue );
                calendar.add( Calendar.SECOND, 0 - seconds );

                return new Time( calendar.get( Calendar.HOUR_OF_DAY ), calendar.get( Calendar.MINUTE ), calendar.get( Calendar.SECOND ) );
            }
            else if( leftValue instanceof Time && rightValue instanceof Time )
            {
                // Time - Time is the difference of the seconds since midnight as a Double. For
                // example, 10:00:00 - 09:59:30 gives 30.0, and it is negative when the left time
                // is earlier.
                Time rt;
                Time lt;
                int l;
                int r;
                lt = (Time)leftValue;
                rt = (Time)rightValue;
                l = lt.getHours() * 60 * 60 + lt.getMinutes() * 60 + lt.getSeconds();
                r = rt.getHours() * 60 * 60 + rt.getMinutes() * 60 + rt.getSeconds();
                return value = new Double( l - r );
            }
            else if( leftValue instanceof java.util.Date && rightValue instanceof java.util.Date )
            {
                // Date - Date gives fractional days. The difference between the two zone offsets,
                // in milliseconds, is removed first, so two local midnights around a
                // daylight-saving change that are 23 hours apart still give 1.0.
                java.util.Date date1;
                java.util.Date date2;
                double days;
                double toffset;
                date1 = (java.util.Date)leftValue;
                date2 = (java.util.Date)rightValue;
                days = date1.getTime() - date2.getTime();
                toffset = (date1.getTimezoneOffset() - date2.getTimezoneOffset()) * 60 * 1000;
                return new Double( (days - toffset) / (60 * 60 * 24 * 1000.0) );
            }
            else if( leftValue instanceof java.util.Date && rightValue instanceof Number )
            {
                // Date - Number negates the number and reuses addNumberToDate. For example,
                // subtracting 1.5 moves the date back 1 day and 12 hours, and the result is a
                // Timestamp.
                return value = addNumberToDate( new Double( 0.0 - ((Number)rightValue).doubleValue() ),
                                                             (java.util.Date)leftValue, ec.getLocale() );
            }
            else if( leftValue instanceof Number && rightValue instanceof Time )
            {
                // A Number minus a Time is rejected with RightValueReq.
                throw FormulaException.create( ErrorCode.RightValueReq,
                                               getSourceSpan(),
                                               "subtract",
                                               "number",
                                               "number" );
            }
            // Any other pairing raises UnsupportedValueType.
            throw FormulaException.create( ErrorCode.UnsupportedValueType, getSourceSpan(), "subtract" );

            case Operation.MULTIPLY:
            // MULTIPLY returns null when either side is null, which can happen outside the
            // short-circuit zero rules.
            if( leftValue == null || rightValue == null )
            {
                return null;
            }
            // Multiplying two currencies is an error. Multiplying a currency by a number keeps the
            // currency type.
            if( leftValue instanceof FormulaCurrency && rightValue instanceof FormulaCurrency )
            {
                throw FormulaException.create( ErrorCode.CurrencyMultiply, getSourceSpan() );
            }
            if( leftValue instanceof FormulaCurrency || rightValue instanceof FormulaCurrency )
            {
                return value = new FormulaCurrency( ((Number)leftValue).doubleValue()
                                                                               * ((Number)rightValue).doubleValue() );
            }
            // All other values multiply as doubles and give a Double.
            return value = new Double( ((Number)leftValue).doubleValue()
                                                             * ((Number)rightValue).doubleValue() );

            case Operation.DIVIDE:
            if( leftValue == null || rightValue == null )
            {
                return null;
            }
            // A right value of zero raises DivZero whatever the left type, because this test runs
            // before the type branches.
            if( ((Number)rightValue).doubleValue() == 0 )
            {
                throw FormulaException.create( ErrorCode.DivZero,
                                               getSourceSpan(), "divide" );
            }
            else if( leftValue instanceof FormulaCurrency )
            {
                // Currency divided by currency gives a plain Double ratio, while currency divided
                // by a number keeps the currency type.
                if( rightValue instanceof FormulaCurrency )
                {
                    return value = new Double( ((Number)leftValue).doubleValue()
                                                                     / ((Number)rightValue).doubleValue() );
                }
                else if( rightValue instanceof Number )
                {
                    return value = new FormulaCurrency( ((Number)leftValue).doubleValue()
                                                                                  / ((Number)rightValue).doubleValue() );
                }
            }
            else if( leftValue instanceof Number )
            {
                // A plain number cannot be divided by a currency.
                if( rightValue instanceof FormulaCurrency )
                {
                    throw FormulaException.create( ErrorCode.RightValueReq,
                                                   getSourceSpan(),
                                                   "divide",
                                                   "NUMBER",
                                                   "NUMBER " + LocalizedMessages.getMsg( "or" ) + " CURRENCY" );
                }
                else if( rightValue instanceof Number )
                {
                    // Number divided by Number gives a Double; e.g. 7 / 2 gives 3.5.
                    return value = new Double( ((Number)leftValue).doubleValue()
                                                                     / ((Number)rightValue).doubleValue() );
                }
            }
            // A left value that is neither a Number nor a currency raises TypeAccepted.
            throw FormulaException.create( ErrorCode.TypeAccepted,
                                           getSourceSpan(),
                                           "divide",
                                           "NUMBER " + LocalizedMessages.getMsg( "or" ) + " CURRENCY" );

            case Operation.DIVIDE_INTEGER:
            if( leftValue == null || rightValue == null )
            {
                return null;
            }
            // value2 stays 1.0 when the right side is not a Number. A right value of zero raises
            // DivZero before any type check.
            double value2 = 1.0;
            if( rightValue instanceof Number )
            {
                value2 = ((Number)rightValue).doubleValue();
                if( value2 == 0 )
                {
                    throw FormulaException.create( ErrorCode.DivZero,
                                                   getSourceSpan(),
                                                   "divide integer" );
                }
            }
            if( leftValue instanceof FormulaCurrency )
            {
                if( rightValue instanceof FormulaCurrency )
                {
                    // The left value is rounded half-even with Math.rint, the right value is not,
                    // and the int cast truncates the quotient toward zero. For example, 7.5 by 2
                    // gives rint 8 then 4.0, 6.5 by 2 gives 3.0, and -7 by 2 gives -3.0. Quotients
                    // beyond the int range clamp at Integer.MAX_VALUE or Integer.MIN_VALUE.
                    double d = Math.rint( ((Number)leftValue).doubleValue() );
                    return value = new Double( (int)(d / value2) );
                }
                else if( rightValue instanceof Number )
                {
                    double d = Math.rint( ((Number)leftValue).doubleValue() );
                    // A currency divided by a plain number keeps the currency type, built from the
                    // truncated int quotient.
                    return value = new FormulaCurrency( (int)(d / value2) );
                }
            }
            else if( leftValue instanceof Number )
            {
                if( rightValue instanceof FormulaCurrency )
                {
                    throw FormulaException.create(
                                                  ErrorCode.RightValueReq,
                                                  getSourceSpan(),
                                                  "divide integer",
                                                  "NUMBER",
                                                  "NUMBER " + LocalizedMessages.getMsg( "or", new Object[0] ) + " CURRENCY" );
                }
                else if( rightValue instanceof Number )
                {
                    // Number by Number uses the same rounding and truncation; e.g. 7 by 2.5 gives
                    // (int) 2.8, which is 2.0.
                    double d = Math.rint( ((Number)leftValue).doubleValue() );
                    return value = new Double( (int)(d / value2) );
                }
            }
            throw FormulaException.create( ErrorCode.TypeAccepted,
                                           getSourceSpan(),
                                           "divide integer",
                                           "NUMBER " + LocalizedMessages.getMsg( "or" ) + " CURRENCY" );

            case Operation.MOD:
            if( rightValue == null || leftValue == null )
            {
                return null;
            }
            // Both sides are rounded half-even before the zero test and the remainder, so a right
            // value of 0.4 rounds to 0 and raises DivZero. For example, 7.5 MOD 2 gives 8 % 2 =
            // 0.0, and because Java's % keeps the left sign, -7 MOD 3 gives -1.0.
            double d1 = Math.rint( ((Number)leftValue).doubleValue() );
            double d2 = Math.rint( ((Number)rightValue).doubleValue() );
            if( d2 == 0 )
            {
                throw FormulaException.create( ErrorCode.DivZero,
                                               getSourceSpan(),
                                               "modulo" );
            }
            if( leftValue instanceof FormulaCurrency && rightValue instanceof Number )
            {
                // A currency dividend gives a currency remainder truncated to an int.
                int newValue = (int)(d1 % d2);
                return value = new FormulaCurrency( newValue );
            }
            else if( leftValue instanceof Number && rightValue instanceof Number )
            {
                return value = new Double( d1 % d2 );
            }
            else
            {
                throw FormulaException.create(
                                              ErrorCode.TypeAccepted,
                                              getSourceSpan(),
                                              "modulo",
                                              "NUMBER " + LocalizedMessages.getMsg( "or" ) + " CURRENCY" );
            }

            case Operation.PERCENTAGE:
            if( rightValue == null || leftValue == null )
            {
                return null;
            }
            if( leftValue instanceof Number && rightValue instanceof Number )
            {
                // PERCENTAGE divides the left value by the right value and multiplies by 100,
                // raising DivZero when the right value is zero.
                double n1 = ((Number)leftValue).doubleValue();
                double n2 = ((Number)rightValue).doubleValue();
                if( n2 == 0 )
                {
                    throw FormulaException.create( ErrorCode.DivZero,
                                                   getSourceSpan(), "percentage" );
                }
                else
                {
                    // The percentage goes through a BigDecimal at scale 2 with half-even rounding,
                    // so the result is a BigDecimal, not a Double. For example, 1 and 3 give
                    // 33.33, and 1 and 8 give 12.50.
                    BigDecimal result = new BigDecimal( n1 / n2 * 100.0 ).setScale( 2,
                                                                                    BigDecimal.ROUND_HALF_EVEN );
                    return value = result;
                }
            }
            throw FormulaException.create( ErrorCode.TypeAccepted,
                                           getSourceSpan(),
                                           "percentage",
                                           "NUMBER " + LocalizedMessages.getMsg( "or" ) + " CURRENCY" );

            case Operation.CONCAT:
            {
                String value1String;
                String value2String;

                // Non-string values are converted with String.valueOf. When both sides are
                // null, the result is an empty string.
                value1String = leftValue instanceof String ? (String)leftValue : null;
                value2String = rightValue instanceof String ? (String)rightValue : null;

                if( leftValue == null && rightValue == null )
                {
                    return "";
                }
                else
                {
                    if( value1String == null && leftValue != null )
                    {
                        value1String = String.valueOf( leftValue );
                    }
                    if( value2String == null && rightValue != null )
                    {
                        value2String = String.valueOf( rightValue );
                    }
                    // With one side null, only the other side's text is returned; e.g. null CONCAT
                    // 5.0 gives "5.0". Two non-null sides are joined in order.
                    if( value1String == null && value2String != null )
                    {
                        return value2String;
                    }
                    else if( value1String != null && value2String == null )
                    {
                        return value1String;
                    }
                    else if( value1String != null && value2String != null )
                    {
                        return value1String + value2String;
                    }
                    return null;
                }
            }

            case Operation.CURRENCY_SYMBOL:
            {
                // CURRENCY_SYMBOL turns the right operand's numeric value into a FormulaCurrency.
                return value = new FormulaCurrency( ((Number)rightValue).doubleValue() );
            }

            case Operation.EXPONENT:
            if( rightValue == null || leftValue == null )
            {
                return null;
            }
            // Base and exponent are read as doubles and passed to Math.pow; e.g. 2 ^ 10 gives
            // 1024.0. A FormulaCurrency exponent raises FunctionTypeRequired, while a currency
            // base keeps the currency type.
            double numValue1 = ((Number)leftValue).doubleValue();
            double numValue2 = ((Number)rightValue).doubleValue();
            if( rightValue instanceof FormulaCurrency )
            {
                throw FormulaException.create(
                                              ErrorCode.FunctionTypeRequired,
                                              getSourceSpan(),
                                              "pow",
                                              "NUMBER",
                                              rightValue.toString() );
            }
            else if( leftValue instanceof FormulaCurrency && rightValue instanceof Number )
            {
                return value = new FormulaCurrency( Math.pow( numValue1, numValue2 ) );
            }
            return value = new Double( Math.pow( numValue1, numValue2 ) );

            case Operation.POSITIVE_VALUE:
            // POSITIVE_VALUE returns the right value unchanged, whatever its type, so +"abc" gives
            // "abc".
            if( rightValue instanceof String )
            {
                return value = rightValue;
            }
            return value = rightValue;

            case Operation.NEGATIVE_VALUE:
            // NEGATIVE_VALUE requires a Number and reports the operand formula in the error. A
            // currency stays a currency with its sign flipped.
            if( rightValue instanceof Number == false )
            {
                throw FormulaException.create(
                                              ErrorCode.FunctionTypeRequired,
                                              getSourceSpan(),
                                              "- value",
                                              "NUMBER",
                                              rightOperand );
            }
            if( rightValue instanceof FormulaCurrency )
            {
                return value = new FormulaCurrency( -((Number)rightValue).doubleValue() );
            }
            double rightD = ((Number)rightValue).doubleValue();
            // A zero operand returns 0.0 rather than the -0.0 that plain Java negation of 0.0
            // produces.
            if( rightD == 0 )
            {
                return value = new Double( 0.0 );
            }
            return value = new Double( -rightD );

            case Operation.LIKE:
            {
                // LIKE matching is left to the evaluator, which receives both values, including a
                // single null side.
                return ec.getEvaluator().like( leftValue, rightValue );
            }

            case Operation.STARTS_WITH:
            {
                // Only a String left value can match; anything else gives FALSE. An array on the
                // right matches when any String element is a prefix, and non-String elements are
                // skipped; e.g. "abc" against ["x", "ab"] gives TRUE. The test is case-sensitive,
                // using String.startsWith.
                String s1 = leftValue instanceof String ? (String)leftValue : null;
                String s2 = rightValue instanceof String ? (String)rightValue : null;
                if( s1 == null )
                {
                    return Boolean.FALSE;
                }
                if( rightValue instanceof Object[] == true )
                {
                    for( int i = 0; i < ((Object[])rightValue).length; i++ )
                    {
                        Object o = ((Object[])rightValue)[i];
                        if( o instanceof String && s1.startsWith( (String)o ) )
                        {
                            return Boolean.TRUE;
                        }
                    }
                    return Boolean.FALSE;
                }
                return value = s2 != null && s1.startsWith( s2 ) ? Boolean.TRUE : Boolean.FALSE;
            }
            case Operation.SUBSCRIPT:
            {
                // Indexing of strings and arrays is handled by subscript, with leftValue as the
                // index and rightValue as the subject.
                return subscript( leftValue, rightValue, ec );
            }
            case Operation.IN:
            {
                // IN returns null when either side is null. Otherwise matchesIn checks the left
                // value against an array, a range or a pattern.
                if( leftValue == null || rightValue == null )
                {
                    return null;
                }
                return value = matchesIn( leftValue, rightValue, ec.getEvaluator(), ec.getLocale() );
            }

            case Operation.TO:
            // TO keeps both bounds included. Time bounds get unit "s" and other Date bounds "d",
            // tested in that order because Time is a Date subclass; other values get no unit.
            if( leftValue instanceof Time && rightValue instanceof Time )
            {
                return value = new IntervalNode( leftValue, rightValue, "s", true, true, getSourceSpan() );
            }
            else if( leftValue instanceof java.util.Date && rightValue instanceof java.util.Date )
            {
                return value = new IntervalNode( leftValue, rightValue, "d", true, true, getSourceSpan() );
            }
            return value = new IntervalNode( leftValue, rightValue, true, true, getSourceSpan() );

            case Operation.TO_EXCL_BOTH:
            // Number bounds are turned into Doubles, so mixed Integer and Double bounds share one
            // type. Both bounds are excluded.
            if( leftValue instanceof Number && rightValue instanceof Number )
            {
                return value = new IntervalNode( new Double( ((Number)leftValue).doubleValue() ),
                                                 new Double( ((Number)rightValue).doubleValue() ), false, false, getSourceSpan() );
            }
            else if( leftValue instanceof Time && rightValue instanceof Time )
            {
                return value = new IntervalNode( leftValue, rightValue, "s", false, false, getSourceSpan() );
            }
            else if( leftValue instanceof java.util.Date && rightValue instanceof java.util.Date )
            {
                return value = new IntervalNode( leftValue, rightValue, "d", false, false, getSourceSpan() );
            }
            else
            {
                return value = new IntervalNode( leftValue, rightValue, false, false, getSourceSpan() );
            }

            case Operation.TO_EXCL_LEFT:
            // Same shape as TO_EXCL_BOTH, but with the upper bound included.
            if( leftValue instanceof Number && rightValue instanceof Number )
            {
                return value = new IntervalNode( new Double( ((Number)leftValue).doubleValue() ),
                                                 new Double( ((Number)rightValue).doubleValue() ), false, true, getSourceSpan() );
            }
            else if( leftValue instanceof Time && rightValue instanceof Time )
            {
                return value = new IntervalNode( leftValue, rightValue, "s", false, true, getSourceSpan() );
            }
            else if( leftValue instanceof java.util.Date && rightValue instanceof java.util.Date )
            {
                return value = new IntervalNode( leftValue, rightValue, "d", false, true, getSourceSpan() );
            }
            else
            {
                return value = new IntervalNode( leftValue, rightValue, false, true, getSourceSpan() );
            }

            case Operation.UP_FROM:
            // UP_FROM uses the right value as an included lower bound with no upper bound. Number
            // bounds get unit "d" like dates, and Strings get no unit.
            if( rightValue instanceof java.util.Date || rightValue instanceof Number )
            {
                return value = new IntervalNode( rightValue, null, "d", true, false, getSourceSpan() );
            }
            else if( rightValue instanceof String )
            {
                return value = new IntervalNode( rightValue, null, true, false, getSourceSpan() );
            }
            //$FALL-THROUGH$
            case Operation.UP_FROM_EXCL:
            // A right value in UP_FROM that is not a Date, Number or String falls through this
            // case and the ones below, ending in the TO_EXCL_RIGHT branches. Their last branch
            // builds an interval from leftValue and rightValue with the lower bound included.
            if( rightValue instanceof java.util.Date || rightValue instanceof Number )
            {
                return value = new IntervalNode( rightValue, null, "d", false, false, getSourceSpan() );
            }
            else if( rightValue instanceof String )
            {
                return value = new IntervalNode( rightValue, null, false, false, getSourceSpan() );
            }
            //$FALL-THROUGH$
            case Operation.UP_TO:
            // UP_TO has no lower bound and an included upper bound.
            if( rightValue instanceof java.util.Date || rightValue instanceof Number )
            {
                return value = new IntervalNode( null, rightValue, "d", false, true, getSourceSpan() );
            }
            else if( rightValue instanceof String )
            {
                return value = new IntervalNode( null, rightValue, false, true, getSourceSpan() );
            }
            //$FALL-THROUGH$
            case Operation.UP_TO_EXCL:
            // UP_TO_EXCL has no lower bound and an excluded upper bound.
            if( rightValue instanceof java.util.Date || rightValue instanceof Number )
            {
                return value = new IntervalNode( null, rightValue, "d", false, false, getSourceSpan() );
            }
            else if( rightValue instanceof String )
            {
                return value = new IntervalNode( null, rightValue, false, false, getSourceSpan() );
            }
            //$FALL-THROUGH$
            case Operation.TO_EXCL_RIGHT:
            // TO_EXCL_RIGHT includes the lower bound and excludes the upper bound, again
            // normalizing Number bounds to Double.
            if( leftValue instanceof Number && rightValue instanceof Number )
            {
                return value = new IntervalNode( new Double( ((Number)leftValue).doubleValue() ),
                                                 new Double( ((Number)rightValue).doubleValue() ), true, false, getSourceSpan() );
            }
            else if( leftValue instanceof Time && rightValue instanceof Time )
            {
                return value = new IntervalNode( leftValue, rightValue, "s", true, false, getSourceSpan() );
            }
            else if( leftValue instanceof java.util.Date && rightValue instanceof java.util.Date )
            {
                return value = new IntervalNode( leftValue, rightValue, "d", true, false, getSourceSpan() );
            }
            else
            {
                return value = new IntervalNode( leftValue, rightValue, true, false, getSourceSpan() );
            }

            default:
            // Operators without a case, LITERAL among them, give null.
            return null;
        }
    }

    /**
     * Adds a possibly fractional number of days to a date. The integer part goes to Calendar.DATE,
     * and the fraction is converted to whole seconds and split into hours, minutes and seconds.
     * For example, 2.75 adds 2 days and 64800 seconds, which is 18 h 0 min 0 s. The result is a
     * Timestamp whatever the input Date class.
     */
    private Timestamp addNumberToDate( final Number number, final java.util.Date date, Locale locale )
    {
        int n = number.intValue();
        double s1 = number.doubleValue();
        Calendar calendar;
        calendar = CalendarUtils.getCalendar( locale );
        calendar.setTime( date );
        calendar.add( Calendar.DATE, n );
        if( s1 != n )
        {
            // the fraction of a day
            int seconds = (int)((s1 - n) * 86400.0);
            // The (int) cast drops any part below one second. A negative number gives negative
            // parts; e.g. -1.5 adds -1 day and -12 hours.
            int hours = seconds / 3600;
            int minutes = seconds / 60 - hours * 60;
            calendar.add( Calendar.HOUR, hours );
            calendar.add( Calendar.MINUTE, minutes );
            calendar.add( Calendar.SECOND, seconds - hours * 3600 - minutes * 60 );
        }
        return new Timestamp( calendar.getTimeInMillis() );
    }

    /**
     * Checks whether the left value is contained in the right value (an array, a range or a pattern string).
     *
     * @param leftValue the value to look for
     * @param rightValue the array, range or pattern
     * @param evaluator the evaluator used for comparing
     * @param locale the locale
     * @return Boolean.TRUE or Boolean.FALSE
     */
    static Object matchesIn( final Object leftValue,
                             final Object rightValue,
                             final FormulaCalendar evaluator,
                             final java.util.Locale locale )
    {
        Object result;
        // Dispatches on the right value: an Object[] goes to matchesAnyValue, a FormulaRange to
        // withinRange, a String to pattern matching, and anything else gives FALSE.
        if( rightValue instanceof Object[] )
        {
            Object[] objArray = (Object[])rightValue;
            result = matchesAnyValue( leftValue, objArray, evaluator, locale );
        }
        else if( rightValue instanceof FormulaRange )
        {
            FormulaRange range = (FormulaRange)rightValue;
            result = withinRange( leftValue, range, locale );
        }
        else if( rightValue instanceof String )
        {
            Object requestString = rightValue;
            Object sample = leftValue;
            // The right value is the pattern and the left value the sample. The result of
            // matchPattern is cast to Integer, and any non-zero value counts as a match.
            if( ( ( (Integer)( FormulaCalendar.matchPattern( requestString, sample ) ) ).intValue() ) != 0 )
            {
                return Boolean.TRUE;
            }
            else
            {
                return Boolean.FALSE;
            }
        }
        else
        {
            result = Boolean.FALSE;
        }
        return result;
    }

    /**
     * Checks whether the left value equals an element of the array or lies within one of its ranges.
     *
     * @param leftValue the value to look for
     * @param objArray the values and ranges
     * @param evaluator the evaluator used for comparing
     * @param locale the locale
     * @return Boolean.TRUE or Boolean.FALSE
     */
    private static Object matchesAnyValue( final Object leftValue,
                                           final Object[] objArray,
                                           final FormulaCalendar evaluator,
                                           final java.util.Locale locale )
    {
        // Elements are checked in order, and the first hit returns TRUE. FormulaRange elements go
        // through withinRange, others through the evaluator's compareValues returning 0; e.g. 4
        // against [1, 3 TO 5] matches the range. An empty array gives FALSE.
        for( int i = 0; i < objArray.length; i++ )
        {
            Object obj = objArray[i];
            Object result;
            if( obj instanceof FormulaRange )
            {
                result = withinRange( leftValue, (FormulaRange)obj, locale );
                if( result.equals( Boolean.TRUE ) )
                {
                    return result;
                }
            }
            else
            {
                if( evaluator.compareValues( leftValue, objArray[i] ) == 0 )
                {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Checks whether the value lies within the range.
     *
     * @param leftValue the value to check
     * @param range the range
     * @param locales the locale
     * @return Boolean.TRUE or Boolean.FALSE
     */
    private static Object withinRange( final Object leftValue, FormulaRange range, java.util.Locale locales )
    {
        Object high;
        Object low;

        // Bounds are read through getFrom and getTo, and a null bound leaves that side open.
        high = range.getTo();

        // Date ranges are tried first. A null lower bound also enters this block: if the upper
        // bound is a Date or null, the date rules decide; otherwise the block is left for the
        // numeric and string rules.
        if( range.getFrom() instanceof java.util.Date || range.getFrom() == null )
        {
            boolean lowOkay;
            boolean highOkay;

            low = range.getFrom();

            if( high instanceof java.util.Date || high == null )
            {
                // An open lower bound accepts everything, so with an open upper bound as well, the
                // range (null, null) accepts any value.
                if( low == null )
                {
                    lowOkay = true;
                }
                else if( range.isLowLimitIncluded() )
                {
                    // An inclusive lower limit uses a millisecond comparison, so the bound instant
                    // itself matches. The value is cast to Date here.
                    lowOkay = ((java.util.Date)low).getTime() <= ((java.util.Date)leftValue)
                                                                                                           .getTime();
                }
                else if( low.getClass() != java.util.Date.class && low.getClass() != java.sql.Date.class )
                {
                    // An exclusive lower limit on a Date subclass other than java.sql.Date, such
                    // as Timestamp, requires the value to be strictly later by millisecond.
                    lowOkay = ((java.util.Date)low).getTime() < ((java.util.Date)leftValue).getTime();
                }
                else
                {
                    // the whole day of the lower limit is excluded
                    Calendar calLow = CalendarUtils.getCalendar( locales );
                    // For a plain java.util.Date or java.sql.Date bound, the calendar moves one
                    // day on, sets HOUR, MINUTE, SECOND and MILLISECOND to zero, and steps back
                    // one millisecond. The value must lie after that instant.
                    calLow.setTime( (java.util.Date)low );
                    calLow.add( Calendar.DATE, 1 );
                    calLow.set( Calendar.HOUR, 0 );
                    calLow.set( Calendar.MINUTE, 0 );
                    calLow.set( Calendar.SECOND, 0 );
                    calLow.set( Calendar.MILLISECOND, 0 );
                    calLow.add( Calendar.MILLISECOND, -1 );
                    lowOkay = calLow.getTime().before( (java.util.Date)leftValue );
                }
                // An open upper bound accepts any value that passed the lower check.
                if( high == null )
                {
                    highOkay = true;
                }
                else if( range.isHighLimitIncluded() )
                {
                    // An inclusive upper limit on a Timestamp or other Date subclass is compared
                    // by millisecond, with the bound instant included.
                    if( high.getClass() != java.util.Date.class && high.getClass() != java.sql.Date.class )
                    {
                        highOkay = ((java.util.Date)high).getTime() >= ((java.util.Date)leftValue)
                                                                                                             .getTime();
                    }
                    else
                    {
                        // the whole day of the upper limit is included
                        Calendar calHigh = CalendarUtils.getCalendar( locales );
                        // Plain java.util.Date and java.sql.Date upper bounds are moved on by one
                        // day, and the value must be strictly before that. For example, a bound at
                        // midnight accepts any time on the bound's own day.
                        calHigh.setTime( (java.util.Date)high );
                        calHigh.add( Calendar.DATE, 1 );
                        highOkay = calHigh.getTime().after( (java.util.Date)leftValue );
                    }
                }
                else
                {
                    // An exclusive upper limit requires the value to be strictly earlier by
                    // millisecond, for every Date class.
                    highOkay = ((java.util.Date)high).getTime() > ((java.util.Date)leftValue).getTime();
                }
                return lowOkay && highOkay ? Boolean.TRUE : Boolean.FALSE;
            }
            // A Date lower bound paired with a non-Date upper bound matches nothing. With a null
            // lower bound the check continues below.
            if( range.getFrom() != null )
            {
                return Boolean.FALSE;
            }
        }
        // Numeric ranges need a Number value and a Number or null lower bound. Comparisons use
        // doubleValue, so Integer and Double bounds mix; e.g. 5 is within (1, 5] but not within
        // [1, 5).
        if( ( range.getFrom() instanceof Number || range.getFrom() == null ) && leftValue instanceof Number )
        {
            boolean lowOkay;
            boolean highOkay;

            if( high instanceof Number || high == null )
            {
                if( range.getFrom() == null )
                {
                    lowOkay = true;
                }
                else
                {
                    if( range.isLowLimitIncluded() )
                    {
                        lowOkay = ((Number)leftValue).doubleValue() >= ((Number)range.getFrom()).doubleValue();
                    }
                    else
                    {
                        lowOkay = ((Number)leftValue).doubleValue() > ((Number)range.getFrom()).doubleValue();
                    }
                }
                if( high == null )
                {
                    highOkay = true;
                }
                else
                {
                    if( range.isHighLimitIncluded() )
                    {
                        highOkay = ((Number)leftValue).doubleValue() <= ((Number)high).doubleValue();
                    }
                    else
                    {
                        highOkay = ((Number)leftValue).doubleValue() < ((Number)high).doubleValue();
                    }
                }
                return lowOkay && highOkay ? Boolean.TRUE : Boolean.FALSE;
            }
            else
            {
                // A numeric or open lower bound with an upper bound that is neither a Number nor
                // null matches nothing.
                return Boolean.FALSE;
            }
        }
        else
        {
            // String ranges need String or null bounds and a String value. Anything else, such as
            // a numeric range checked against text, gives FALSE.
            if( ( range.getFrom() instanceof String || range.getFrom() == null )
                && ( high instanceof String || high == null ) && leftValue instanceof String )
            {
                boolean lowOkay;
                boolean highOkay;
                // Collator.getInstance() uses the JVM default locale, not the locales parameter.
                // TERTIARY strength makes case and accent differences count, so "a" and "A"
                // compare as different.
                Collator collator = Collator.getInstance();
                collator.setStrength( Collator.TERTIARY );
                if( range.getFrom() == null )
                {
                    lowOkay = true;
                }
                else
                {
                    int res = collator.compare( (String)leftValue, (String)range.getFrom() );
                    if( range.isLowLimitIncluded() )
                    {
                        lowOkay = res >= 0;
                    }
                    else
                    {
                        lowOkay = res > 0;
                    }
                }

                if( high == null )
                {
                    highOkay = true;
                }
                else
                {
                    int res = collator.compare( (String)leftValue, (String)high );
                    if( range.isHighLimitIncluded() )
                    {
                        highOkay = res <= 0;
                    }
                    else
                    {
                        highOkay = res < 0;
                    }
                }
                return lowOkay && highOkay ? Boolean.TRUE : Boolean.FALSE;
            }
            else
            {
                return Boolean.FALSE;
            }
        }
    }

    /**
     * calculates the result of the subscript operator
     *
     * @param leftValue the eval value of the subscript
     * @param rightValue the eval value of the operand
     * @param ec the evaluation context
     *
     * @return the subscripted value
     */
    private Object subscript( final Object leftValue, final Object rightValue, EvalContext ec )
        throws FormulaException
    {
        // Either side null gives null. Strings are indexed from 1, with negative indexes counting
        // from the end; arrays are indexed from 1 only.
        if( leftValue != null && rightValue != null )
        {
            if( rightValue instanceof String )
            {
                String rightString = (String)rightValue;
                int length = rightString.length();

                if( leftValue instanceof FormulaRange )
                {
                    // A null lower bound becomes 0, which the check below turns into an empty
                    // string. A null upper bound becomes the string length, so 2 TO null on
                    // "abcde" passes start 2 and length 4 to Substring.
                    int from = ((FormulaRange)leftValue).getFrom() == null ? 0 : ((Number)((FormulaRange)leftValue)
                                                                                                                           .getFrom()).intValue();
                    int to = ((FormulaRange)leftValue).getTo() == null ? length : ((Number)((FormulaRange)leftValue)
                                                                                                                         .getTo()).intValue();
                    // Two negative bounds given high to low are swapped; e.g. -1 TO -3 becomes -3
                    // TO -1.
                    if( from < 0 && to < 0 && from > to )
                    {
                        int tmp = from;
                        from = to;
                        to = tmp;
                    }
                    // A zero bound, a reversed range, or a bound whose absolute value exceeds the
                    // length gives an empty string; e.g. 2 TO 9 on a five-character string gives
                    // "".
                    if( from > to || from == 0 || to == 0 || Math.abs( from ) > length
                        || Math.abs( to ) > length )
                    {
                        return "";
                    }
                    else if( from > 0 )
                    {
                        // Positive ranges call Substring with the start and a length of to - from
                        // + 1; e.g. 2 TO 4 passes start 2 and length 3.
                        return Substring.substring( rightValue, new Integer( from ), new Integer( to - from + 1 ), getSourceSpan() );
                    }
                    else
                    {
                        // Negative bounds count from the end: -3 TO -1 on "abcdef" takes
                        // substring(3, 6), which is "def".
                        return rightString.substring( length + from, length + to + 1 );
                    }
                }
                else if( leftValue instanceof Number )
                {
                    // A single index selects one character. An index of 0, or one whose absolute
                    // value exceeds the length, gives "".
                    int index = ((Number)leftValue).intValue();
                    if( index == 0 || Math.abs( index ) > length )
                    {
                        return "";
                    }
                    else if( index > 0 )
                    {
                        // A positive index passes the index as the start and 1 as the length to
                        // Substring.
                        return Substring.substring( rightValue, new Integer( index ), new Integer( 1 ), getSourceSpan() );
                    }
                    else
                    {
                        // Negative indexes count from the end; e.g. -1 on "abc" takes substring(2,
                        // 3), which is "c".
                        return rightString.substring( length + index, length + index + 1 );
                    }
                }
            }
            else if( rightValue instanceof Object[] )
            {
                if( leftValue instanceof Number )
                {
                    int index = ((Number)leftValue).intValue();
                    // Array indexes are 1-based, and out-of-range indexes give null rather than an
                    // error; e.g. 2 on [a, b, c] gives b.
                    if( index < 1 || index > ((Object[])rightValue).length )
                    {
                        return null;
                    }
                    else
                    {
                        return ((Object[])rightValue)[index - 1];
                    }
                }
                else if( leftValue instanceof FormulaRange )
                {
                    // A null lower bound becomes 0 and therefore gives null.
                    int from = ((FormulaRange)leftValue).getFrom() == null ? 0 : ((Number)((FormulaRange)leftValue)
                                                                                                                              .getFrom()).intValue();
                    int to;
                    if( from < 1 || from > ((Object[])rightValue).length )
                    {
                        return null;
                    }
                    // A null upper bound means up to the last element. An upper bound outside 1 to
                    // length gives null.
                    to = ((FormulaRange)leftValue).getTo() == null ? ((Object[])rightValue).length
                        : ((Number)((FormulaRange)leftValue).getTo()).intValue();
                    if( to < 1 || to > ((Object[])rightValue).length )
                    {
                        return null;
                    }

                    // A reversed array range gives null instead of being swapped, as string ranges
                    // are.
                    if( from > to )
                    {
                        return null;
                    }
                    else
                    {
                        // Positions from to to, both included, are copied into a new array; e.g. 2
                        // TO 3 on [a, b, c, d] gives [b, c].
                        List<Object> value = new ArrayList<Object>( to - from + 1 );
                        for( int i = from - 1; i < to; i++ )
                        {
                            value.add( ((Object[])rightValue)[i] );
                        }
                        return value.toArray();
                    }
                }
            }
            // Other combinations, such as a String index or a subject that is neither a String nor
            // an array, give null.
            return null;
        }
        else
        {
            return null;
        }

    }

    static
    {
        // Maps operator codes to the SQL text that toSql places between the operands. An operator
        // missing from this map makes toSql throw unless its own case returns SQL, so XOR, EQV,
        // IMP, SUBSCRIPT and DIVIDE_INTEGER cannot be translated.
        sqlSymbols = new IntStringMap();
        sqlSymbols.put( Operation.OR, " OR " );
        sqlSymbols.put( Operation.AND, " AND " );
        sqlSymbols.put( Operation.NOT, " NOT " );
        sqlSymbols.put( Operation.LIKE, " LIKE " );
        sqlSymbols.put( Operation.STARTS_WITH, " LIKE " );
        // IN maps to BETWEEN and TO to AND. So an IN that toSql's IN case does not turn into
        // comparisons is written as "(x BETWEEN a AND b)".
        sqlSymbols.put( Operation.IN, " BETWEEN " );
        sqlSymbols.put( Operation.EQUAL, " = " );
        sqlSymbols.put( Operation.NOT_EQUAL, " <> " );
        sqlSymbols.put( Operation.GREATER, " > " );
        sqlSymbols.put( Operation.GREATER_THAN, " >= " );
        sqlSymbols.put( Operation.LESS, " < " );
        sqlSymbols.put( Operation.LESS_THAN, " <= " );
        sqlSymbols.put( Operation.CONCAT, " + " );
        sqlSymbols.put( Operation.DIVIDE, " / " );
        sqlSymbols.put( Operation.MULTIPLY, " * " );
        sqlSymbols.put( Operation.SUBTRACT, " - " );
        sqlSymbols.put( Operation.ADD, " + " );
        sqlSymbols.put( Operation.POSITIVE_VALUE, "" );
        // The sign and currency entries have no surrounding spaces. NEGATIVE_VALUE renders as
        // "(0-x)" because toSql uses "0" as its left side, while POSITIVE_VALUE and
        // CURRENCY_SYMBOL render as "(x)".
        sqlSymbols.put( Operation.NEGATIVE_VALUE, "-" );
        sqlSymbols.put( Operation.CURRENCY_SYMBOL, "" );
        sqlSymbols.put( Operation.TO, " AND " );
    }

    /**
     * Returns the result type.
     *
     * @param ec the evaluation context.
     * @return the result type.
     * @throws ReportException if there is an error in the evaluation or semantic check.
     */
    public int getValueType( EvalContext ec ) throws ReportException
    {
        // The left code starts at -1 and stays there for the unary operators. That -1 is what gets
        // cached, so the cache test below also works for them.
        int leftType = -1;
        int rightType;

        if( this.leftType != Integer.MIN_VALUE && this.rightType != Integer.MIN_VALUE )
        {
            leftType = this.leftType;
            rightType = this.rightType;
        }
        else
        {
            // No type cache available, calculate it
            if( operator != Operation.NOT && operator != Operation.POSITIVE_VALUE && operator != Operation.NEGATIVE_VALUE
                && operator != Operation.UP_FROM && operator != Operation.UP_FROM_EXCL
                && operator != Operation.UP_TO && operator != Operation.UP_TO_EXCL
                && operator != Operation.CURRENCY_SYMBOL )
            {
                // Binary operators require both operands. A missing one raises MissingOperandLR,
                // naming operand 1 or 2 through the evaluator, before its partner is typed.
                if( leftOperand == null )
                {
                    throw FormulaException.create( ErrorCode.MissingOperandLR, getSourceSpan(), ec.getEvaluator().operandName( 1,
                                                                                                                             true ) );
                }
                leftType = leftOperand.getValueType( ec );
                if( rightOperand == null )
                {
                    throw FormulaException.create( ErrorCode.MissingOperandLR, getSourceSpan(), ec.getEvaluator().operandName( 2,
                                                                                                                             true ) );
                }
                rightType = rightOperand.getValueType( ec );
            }
            else
            {
                // Unary operators and the one-sided intervals type only the right operand, which
                // must be present.
                if( rightOperand == null )
                {
                    throw FormulaException.create( ErrorCode.MissingOperand, getSourceSpan() );
                }
                rightType = rightOperand.getValueType( ec );
            }

            // Update cache
            this.leftType = leftType;
            // Only the operand codes are cached. The checks below run on every call, so a type
            // error is raised again each time.
            this.rightType = rightType;
        }

        // Do the type checking
        switch( this.operator )
        {
            case OR :
            case AND :
            // OR and AND on two operands of code 6 are bitwise and return 6. Every other pair,
            // like XOR, EQV and IMP, leaves the switch for the boolean checks at the end.
            if( leftType == 6 && rightType == 6 )
            {
                // bitwise operation
                return 6;
            }
            break;
            case XOR :
            case EQV :
            case IMP :
            break;
            case NOT :
            // NOT accepts a right type code of 8, 0 or 1024 and yields 8.
            if( rightType != 8 && rightType != 0 && rightType != 1024 )
            {
                throw ec.getEvaluator().typeMismatch( 1, new int[] { 8 }, leftType, FormulaCalendar.operandSpan( leftOperand, getSourceSpan() ),
                                                      this, FormulaCalendar.Role.operation );
            }
            return 8;
            case LIKE :
            // LIKE needs a left code of 11 and a right code of 11 or 267, and yields 8.
            if( leftType != 11 )
            {
                throw ec.getEvaluator().typeMismatch( 1, new int[] { 11 }, leftType, FormulaCalendar.operandSpan( leftOperand, getSourceSpan() ),
                                                      this, FormulaCalendar.Role.operation );
            }
            if( rightType != 11 && rightType != 267 )
            {
                throw ec.getEvaluator().typeMismatch( 2, new int[] { 11, 267 }, rightType, FormulaCalendar.operandSpan( rightOperand, getSourceSpan() ),
                                                      this, FormulaCalendar.Role.operation );
            }
            return 8;
            case STARTS_WITH :
            // STARTS_WITH uses the same type rule as LIKE.
            if( leftType != 11 )
            {
                throw ec.getEvaluator().typeMismatch( 1, new int[] { 11 }, leftType, FormulaCalendar.operandSpan( leftOperand, getSourceSpan() ),
                                                      this, FormulaCalendar.Role.operation );
            }
            if( rightType != 11 && rightType != 267 )
            {
                throw ec.getEvaluator().typeMismatch( 2, new int[] { 11 }, rightType, FormulaCalendar.operandSpan( rightOperand, getSourceSpan() ),
                                                      this, FormulaCalendar.Role.operation );
            }
            return 8;
            case SUBSCRIPT :
            // SUBSCRIPT accepts an index of code 6 or 134 on the left, and an array type or code
            // 11 on the right.
            if( leftType != 134 && leftType != 6 )
            {
                throw ec.getEvaluator().typeMismatch( 1, new int[] { 6, 134 }, leftType, FormulaCalendar.operandSpan( leftOperand, getSourceSpan() ),
                                                      this, FormulaCalendar.Role.operation );
            }
            if( !FormulaTypeNames.isArrayType( rightType ) && rightType != 11 )
            {
                throw ec.getEvaluator().typeMismatch( 2, new int[] { 256, 11 }, rightType, FormulaCalendar.operandSpan( rightOperand, getSourceSpan() ),
                                                      this, FormulaCalendar.Role.operation );
            }
            // A code-11 subject gives 11, and a left of 134 keeps the right type. Otherwise 256 is
            // subtracted from the array code; e.g. a right of 262 with a left of 6 gives 6.
            if( rightType == 11 )
            {
                return 11;
            }
            if( leftType == 134 )
            {
                return rightType;
            }
            return rightType - 256;
            case IN :
            {
                // IN needs a known left code (not -1, 0 or 1024). The right side must be code 11
                // or an array, range or range-array type.
                if( leftType == -1 || leftType == 0 || leftType == 1024 )
                {
                    throw FormulaException.create( ErrorCode.ValueRequired, getSourceSpan() );
                }
                if( rightType != 11 && !FormulaTypeNames.isArrayType( rightType ) && !FormulaTypeNames.isRangeType( rightType )
                    && !FormulaTypeNames.isRangeArrayType( rightType ) )
                {
                    throw ec.getEvaluator().typeMismatch( 2, new int[] { 256, 128, 384, 11 }, rightType,
                                                          FormulaCalendar.operandSpan( rightOperand, getSourceSpan() ), this,
                                                          FormulaCalendar.Role.operation );
                }
                // offset lets some differing codes pass. A left of 15 beside a right whose base
                // code is 9 or 10 uses offset 6 or 5; e.g. left 15 with right 265 gives 265 - 256
                // + 6 = 15, which matches.
                int offset = 0;
                if( leftType == 15 )
                {
                    if( rightType == 9 || rightType - 128 == 9 || rightType - 256 == 9 )
                    {
                        offset = 6;
                    }
                    else if( rightType == 10 || rightType - 128 == 10 || rightType - 256 == 10 )
                    {
                        offset = 5;
                    }
                }
                // A left of 9 beside a right of 15, 271 or 143 uses offset -6; e.g. 271 - 256 - 6
                // = 9.
                if( leftType == 9 && ( rightType == 15 || rightType == 271 || rightType == 143 ) )
                {
                    offset = -6;
                }
                // A left of 6 against a right whose code minus 256 plus offset is 7 is accepted at
                // once.
                if( leftType == 6 && rightType - 256 + offset == 7 )
                {
                    return 8;
                }
                // The left code must equal the right code minus 256, 128 or 384, plus offset.
                // Otherwise the right code is stripped of those amounts for the message (e.g. 265
                // becomes 9) and TypeMissmatch is thrown.
                if( leftType != rightType - 256 + offset && leftType != rightType - 128 + offset
                    && leftType != rightType - 384 + offset && rightType != 11 )
                {
                    if( rightType >= 384 )
                    {
                        rightType -= 384;
                    }
                    if( rightType >= 256 )
                    {
                        rightType -= 256;
                    }
                    if( rightType >= 128 )
                    {
                        rightType -= 128;
                    }
                    String msg = LocalizedMessages.getMsg( "TypeMissmatchGeneric", FormulaTypeNames.getTypeName( leftType ),
                                                           FormulaTypeNames.getTypeName( rightType ) );
                    throw FormulaException.create( ErrorCode.TypeMissmatch, getSourceSpan(), msg );
                }
                return 8;
            }
            case GREATER :
            case GREATER_THAN :
            case LESS_THAN :
            case LESS :
            case NOT_EQUAL :
            case EQUAL :
            {
                // Comparisons need both sides typed. A code of -1 or 0 raises ValueMissing, naming
                // the side.
                if( leftType == -1 || leftType == 0 )
                {
                    throw FormulaException.create( ErrorCode.ValueMissing, getSourceSpan(), ec.getEvaluator().operandName( 1,
                                                                                                                         true ) );
                }
                if( rightType == -1 || rightType == 0 )
                {
                    throw FormulaException.create( ErrorCode.ValueMissing, getSourceSpan(), ec.getEvaluator().operandName( 2,
                                                                                                                         true ) );
                }
                if( rightType != 1024 && leftType != 1024 )
                {
                    // Codes equal modulo 128 match for EQUAL and NOT_EQUAL only; e.g. 6 and 134.
                    // The ordering operators need identical codes, except for the pairs (6, 7),
                    // (9, 10), (9, 15) and (10, 15) in either order, which match for all six
                    // operators.
                    if( ( rightType % 128 == leftType % 128 && ( operator == EQUAL || operator == NOT_EQUAL || rightType == leftType ) )
                        || matchesTypePair( leftType, rightType, 6, 7 )
                        || matchesTypePair( leftType, rightType, 9, 10 )
                        || matchesTypePair( leftType, rightType, 9, 15 )
                        || matchesTypePair( leftType, rightType, 10, 15 ) )
                    {
                        return 8;
                    }
                    throw ec.getEvaluator().typeMismatch( 2, new int[] { leftType }, rightType,
                                                          FormulaCalendar.operandSpan( rightOperand, getSourceSpan() ), this,
                                                          FormulaCalendar.Role.operation );
                }
                // A side of code 1024 makes the comparison's type 1024 instead of 8, without
                // checking the other side.
                return 1024;
            }
            case CONCAT :
            // CONCAT yields 11 without checking either operand.
            return 11;
            case TO :
            case TO_EXCL_RIGHT :
            case TO_EXCL_LEFT :
            case TO_EXCL_BOTH :
            // Two-sided intervals need both bounds typed and yield 128 plus the left code; e.g. 6
            // TO 6 gives 134. The right code is not compared with the left code.
            if( leftType == 0 || leftType == -1 || leftType == 1024 )
            {
                throw FormulaException.create( ErrorCode.ValueRequired, getSourceSpan() );
            }
            if( rightType == 0 || rightType == -1 || rightType == 1024 )
            {
                throw FormulaException.create( ErrorCode.ValueRequired, getSourceSpan() );
            }
            return 128 + leftType;
            case UP_FROM :
            case UP_FROM_EXCL :
            case UP_TO :
            case UP_TO_EXCL :
            // One-sided intervals need a typed right bound and yield 128 plus the right code.
            if( rightType == 0 || rightType == -1 || rightType == 1024 )
            {
                throw FormulaException.create( ErrorCode.ValueRequired, getSourceSpan() );
            }
            return 128 + rightType;
            case SUBTRACT :
            switch( leftType )
            {
                // A left code of 0 or 1024: a right of 1024 gives 1024, a right of 0 gives 0, and
                // anything else gives the left code itself; e.g. left 0 with right 6 gives 0.
                case 0 :
                case 1024 :
                if( rightType == 1024 )
                {
                    return 1024;
                }
                if( rightType == 0 )
                {
                    return 0;
                }
                return leftType;
                // A left code of 6: a right of 6 gives 6 and a right of 7 gives 7, while 0 or 1024
                // gives 6.
                case 6 :
                if( rightType == 6 )
                {
                    return 6;
                }
                if( rightType == 7 )
                {
                    return 7;
                }
                if( rightType == 0 || rightType == 1024 )
                {
                    return 6;
                }
                throw ec.getEvaluator().typeMismatch( 2, new int[] { 6, 7 }, rightType,
                                                      FormulaCalendar.operandSpan( rightOperand, getSourceSpan() ), this,
                                                      FormulaCalendar.Role.operation );
                case 7 :
                if( rightType == 6 || rightType == 7 || rightType == 0 || rightType == 1024 )
                {
                    return 7;
                }
                throw ec.getEvaluator().typeMismatch( 2, new int[] { 6, 7 }, rightType,
                                                      FormulaCalendar.operandSpan( rightOperand, getSourceSpan() ), this,
                                                      FormulaCalendar.Role.operation );
                // Left 9 minus 9 or 15 gives 6, and left 9 minus 6, 0 or 1024 keeps 9. Codes 10
                // and 15 follow the same pattern below.
                case 9 :
                if( rightType == 9 || rightType == 15 )
                {
                    return 6;
                }
                if( rightType == 6 || rightType == 0 || rightType == 1024 )
                {
                    return 9;
                }
                throw ec.getEvaluator().typeMismatch( 2, new int[] { 6, 9 }, rightType,
                                                      FormulaCalendar.operandSpan( rightOperand, getSourceSpan() ), this,
                                                      FormulaCalendar.Role.operation );
                case 10 :
                if( rightType == 10 )
                {
                    return 6;
                }
                if( rightType == 6 || rightType == 0 || rightType == 1024 )
                {
                    return 10;
                }
                throw ec.getEvaluator().typeMismatch( 2, new int[] { 6, 10 }, rightType,
                                                      FormulaCalendar.operandSpan( rightOperand, getSourceSpan() ), this,
                                                      FormulaCalendar.Role.operation );
                case 15 :
                if( rightType == 15 || rightType == 9 )
                {
                    return 6;
                }
                if( rightType == 6 || rightType == 0 || rightType == 1024 )
                {
                    return 15;
                }
                throw ec.getEvaluator().typeMismatch( 2, new int[] { 6, 15 }, rightType,
                                                      FormulaCalendar.operandSpan( rightOperand, getSourceSpan() ), this,
                                                      FormulaCalendar.Role.operation );
                default :
                throw ec.getEvaluator().typeMismatch( 1, new int[] { 6, 7, 9, 10, 15 }, leftType,
                                                      FormulaCalendar.operandSpan( leftOperand, getSourceSpan() ), this,
                                                      FormulaCalendar.Role.operation );
            }
            case ADD :
            {
                // Without arrays, ADD picks the result by left code. 0 or 1024 takes the right
                // code, 6 takes the right code for 6, 7, 9, 10 or 15, and 9 with 10, or either
                // with 15, yields 15.
                if( !FormulaTypeNames.isArrayType( leftType ) && !FormulaTypeNames.isArrayType( rightType ) )
                {
                    switch( leftType )
                    {
                        case 0 :
                        case 1024 :
                        return rightType;
                        case 6 :
                        if( rightType == 6 || rightType == 7 || rightType == 10 || rightType == 9 || rightType == 15 )
                        {
                            return rightType;
                        }
                        if( rightType == 0 || rightType == 1024 )
                        {
                            return 6;
                        }
                        throw ec.getEvaluator().typeMismatch( 2, new int[] { 6, 7, 9, 10, 15 }, rightType,
                                                              FormulaCalendar.operandSpan( rightOperand, getSourceSpan() ), this,
                                                              FormulaCalendar.Role.operation );
                        case 7 :
                        if( rightType == 6 || rightType == 7 || rightType == 0 || rightType == 1024 )
                        {
                            return 7;
                        }
                        throw ec.getEvaluator().typeMismatch( 2, new int[] { 6, 7 }, rightType,
                                                              FormulaCalendar.operandSpan( rightOperand, getSourceSpan() ), this,
                                                              FormulaCalendar.Role.operation );
                        case 9 :
                        if( rightType == 9 || rightType == 6 )
                        {
                            return 9;
                        }
                        if( rightType == 15 || rightType == 10 )
                        {
                            return 15;
                        }
                        if( rightType == 0 || rightType == 1024 )
                        {
                            return 9;
                        }
                        throw ec.getEvaluator().typeMismatch( 2, new int[] { 6, 9, 10, 15 }, rightType,
                                                              FormulaCalendar.operandSpan( rightOperand, getSourceSpan() ), this,
                                                              FormulaCalendar.Role.operation );
                        case 10 :
                        if( rightType == 10 || rightType == 6 )
                        {
                            return 10;
                        }
                        if( rightType == 15 || rightType == 9 )
                        {
                            return 15;
                        }
                        // Left codes 10 and 15 also accept a right of 11 and give 11. Left 9 does
                        // not accept 11.
                        if( rightType == 11 )
                        {
                            return 11;
                        }
                        throw ec.getEvaluator().typeMismatch( 2, new int[] { 6, 11, 9, 10, 15 }, rightType,
                                                              FormulaCalendar.operandSpan( rightOperand, getSourceSpan() ), this,
                                                              FormulaCalendar.Role.operation );
                        case 11 :
                        if( rightType == 11 || rightType == 0 || rightType == 1024 )
                        {
                            return 11;
                        }
                        throw ec.getEvaluator().typeMismatch( 2, new int[] { 11 }, rightType,
                                                              FormulaCalendar.operandSpan( rightOperand, getSourceSpan() ), this,
                                                              FormulaCalendar.Role.operation );
                        case 15 :
                        if( rightType == 15 || rightType == 10 || rightType == 9 || rightType == 6 )
                        {
                            return 15;
                        }
                        if( rightType == 11 )
                        {
                            return 11;
                        }
                        throw ec.getEvaluator().typeMismatch( 2, new int[] { 11, 9, 10, 15 }, rightType,
                                                              FormulaCalendar.operandSpan( rightOperand, getSourceSpan() ), this,
                                                              FormulaCalendar.Role.operation );
                        default :
                        throw ec.getEvaluator().typeMismatch( 2, new int[] { 6, 7, 11, 9, 10, 15 }, leftType,
                                                              FormulaCalendar.operandSpan( rightOperand, getSourceSpan() ), this,
                                                              FormulaCalendar.Role.operation );
                    }
                }
                // adding an element to an array: the array type goes to the left
                if( FormulaTypeNames.isArrayType( rightType ) )
                {
                    // The swap lets the offset and equality checks below treat element + array and
                    // array + element alike.
                    int swap = rightType;
                    rightType = leftType;
                    leftType = swap;
                }
                // As with IN, an element of code 15 added to an array of base 9 or 10 gets offset
                // 6 or 5; e.g. array 265 with element 15 gives 265 - 256 + 6 = 15.
                int offset = 0;
                if( rightType == 15 )
                {
                    if( leftType - 256 == 9 )
                    {
                        offset = 6;
                    }
                    else if( leftType - 256 == 10 )
                    {
                        offset = 5;
                    }
                }
                // An element of code 6 may join an array whose element code plus offset is 7, and
                // the array code is returned.
                if( rightType == 6 && leftType - 256 + offset == 7 )
                {
                    return leftType;
                }
                // The sum is accepted when the right code equals the element code plus offset, or
                // equals the whole array code, which covers array + array. The result is the array
                // code.
                if( rightType != leftType - 256 + offset && rightType != leftType )
                {
                    if( leftType >= 384 )
                    {
                        leftType -= 384;
                    }
                    if( leftType >= 256 )
                    {
                        leftType -= 256;
                    }
                    if( leftType >= 128 )
                    {
                        leftType -= 128;
                    }
                    String msg = LocalizedMessages.getMsg( "TypeMissmatchGeneric", FormulaTypeNames.getTypeName( leftType ),
                                                           FormulaTypeNames.getTypeName( rightType ) );
                    throw FormulaException.create( ErrorCode.TypeMissmatch, getSourceSpan(), msg );
                }
                return leftType;
            }
            case MOD :
            case EXPONENT :
            // MOD and EXPONENT on 6 and 6 give 6, and a left of 7 with a right of 6 gives 7. Other
            // pairs go to numericResultType.
            if( rightType == 6 )
            {
                if( leftType == 6 )
                {
                    return 6;
                }
                if( leftType == 7 )
                {
                    return 7;
                }
            }
            return numericResultType( ec, leftType, rightType );
            case DIVIDE_INTEGER :
            case DIVIDE :
            // For both divisions, left 7 over 7 or 6 gives 7, and 6 over 6 gives 6. A left of 6
            // over a right of 7 is rejected with RightValueReq.
            if( leftType == 7 && ( rightType == 7 || rightType == 6 ) )
            {
                return 7;
            }
            if( leftType == 6 )
            {
                if( rightType == 7 )
                {
                    throw FormulaException.create( ErrorCode.RightValueReq,
                                                   getSourceSpan(),
                                                   "divide",
                                                   "number",
                                                   "number" );
                }
                if( rightType == 6 )
                {
                    return 6;
                }
            }
            return numericResultType( ec, leftType, rightType );
            case MULTIPLY :
            // MULTIPLY rejects 7 times 7. It gives 7 when exactly one side is 7 and the other is
            // 6, and 6 when neither side is 7 but one is 6.
            if( leftType == 7 && rightType == 7 )
            {
                throw FormulaException.create( ErrorCode.CurrencyMultiply, getSourceSpan() );
            }
            if( leftType != 7 && rightType != 7 )
            {
                if( leftType == 6 || rightType == 6 )
                {
                    return 6;
                }
            }
            else if( leftType == 6 || rightType == 6 )
            {
                return 7;
            }
            return numericResultType( ec, leftType, rightType );
            case PERCENTAGE :
            // PERCENTAGE gives 6 for a right of 6 with a left of 6 or 7.
            if( rightType == 6 && ( leftType == 6 || leftType == 7 ) )
            {
                return 6;
            }
            return numericResultType( ec, leftType, rightType );
            case POSITIVE_VALUE :
            case NEGATIVE_VALUE :
            // Sign operators pass 0 and 1024 through. Otherwise they require 6 or 7 and keep the
            // operand's code.
            if( rightType == 0 )
            {
                return 0;
            }
            if( rightType == 1024 )
            {
                return 1024;
            }
            if( rightType != 6 && rightType != 7 )
            {
                throw ec.getEvaluator().typeMismatch( 2, new int[] { 6, 7 }, rightType,
                                                      FormulaCalendar.operandSpan( rightOperand, getSourceSpan() ), this,
                                                      FormulaCalendar.Role.operation );
            }
            if( rightType == 6 )
            {
                return 6;
            }
            return 7;
            case CURRENCY_SYMBOL :
            // CURRENCY_SYMBOL accepts a right of 6 or 7 and yields 7.
            if( rightType != 6 && rightType != 7 )
            {
                throw ec.getEvaluator().typeMismatch( 2, new int[] { 6, 7 }, rightType,
                                                      FormulaCalendar.operandSpan( rightOperand, getSourceSpan() ), this,
                                                      FormulaCalendar.Role.operation );
            }
            return 7;
            default :
            // Other codes, including LITERAL, have no type and give -1.
            return -1;
        }
        // boolean operators
        if( leftType != 8 && leftType != 0 && leftType != 1024 )
        {
            throw ec.getEvaluator().typeMismatch( 1, new int[] { 8 }, leftType, FormulaCalendar.operandSpan( leftOperand, getSourceSpan() ),
                                                  this, FormulaCalendar.Role.operation );
        }
        if( rightType != 8 && rightType != 0 && rightType != 1024 )
        {
            throw ec.getEvaluator().typeMismatch( 1, new int[] { 8 }, rightType, FormulaCalendar.operandSpan( leftOperand, getSourceSpan() ),
                                                  this, FormulaCalendar.Role.operation );
        }
        return 8;
    }

    /**
     * Returns the result type of a numeric operation or throws if one of the operand types is not numeric.
     */
    private int numericResultType( EvalContext ec, int leftType, int rightType ) throws ReportException
    {
        // The codes 0 and 1024 give way to the other side: two 0s give 0, two 1024s give 1024, and
        // a single 0 or 1024 returns the other code. For example, left 0 with right 1024 gives
        // 1024, and left 7 with right 0 gives 7.
        if( leftType == 0 && rightType == 0 )
        {
            return 0;
        }
        if( leftType == 1024 && rightType == 1024 )
        {
            return 1024;
        }
        if( leftType == 0 || leftType == 1024 )
        {
            return rightType;
        }
        if( rightType == 0 || rightType == 1024 )
        {
            return leftType;
        }
        // Both remaining codes must be 6 or 7. For EXPONENT, a right of 7 is then refused with
        // FunctionTypeRequired, and every other valid pair gives 6.
        if( leftType != 6 && leftType != 7 )
        {
            throw ec.getEvaluator().typeMismatch( 1, new int[] { 6, 7 }, leftType, FormulaCalendar.operandSpan( leftOperand, getSourceSpan() ),
                                                  this, FormulaCalendar.Role.operation );
        }
        if( rightType != 6 && rightType != 7 )
        {
            throw ec.getEvaluator().typeMismatch( 2, new int[] { 6, 7 }, rightType, FormulaCalendar.operandSpan( rightOperand, getSourceSpan() ),
                                                  this, FormulaCalendar.Role.operation );
        }
        if( operator == EXPONENT && rightType == 7 )
        {
            throw FormulaException.create( ErrorCode.FunctionTypeRequired, getSourceSpan(), "pow", "NUMBER",
                                           FormulaTypeNames.getTypeName( rightType ) );
        }
        return 6;
    }

    /**
     * @param leftType the type of the left operand
     * @param rightType the type of the right operand
     * @param type1 one type of the pair
     * @param type2 the other type of the pair
     * @return true if the two types are the given pair in any order
     */
    private boolean matchesTypePair( int leftType, int rightType, int type1, int type2 )
    {
        // Order-free pair test: (7, 6) and (6, 7) both match the pair 6, 7.
        return leftType == type1 && rightType == type2 || rightType == type1 && leftType == type2;
    }

    /**
     * {@inheritDoc}
     */
    public void checkContext( EvalContext ctx, int flags ) throws ReportException
    {
        // Passes the context check down to each present operand, left first. The node itself adds
        // no check.
        if( leftOperand != null )
        {
            leftOperand.checkContext( ctx, flags );
        }
        if( rightOperand != null )
        {
            rightOperand.checkContext( ctx, flags );
        }
    }

    /**
     * Returns the earliest time that this node can be evaluated.
     *
     * @param ec the evaluation context.
     * @return the earliest time for evaluating this node.
     * @throws ReportException if there is an error in the semantic step.
     */
    public int getEvaluateTime( EvalContext ec ) throws ReportException
    {
        final int left, right;

        left = leftOperand != null ? leftOperand.getEvaluateTime( ec ) : 0;
        // A left time of 2 is returned at once without asking the right operand. Otherwise the
        // larger of the two times wins, with a missing operand counting as 0; e.g. left 1 and
        // right 0 give 1.
        if( left == 2 )
        {
            return left;
        }
        right = rightOperand != null ? rightOperand.getEvaluateTime( ec ) : 0;
        if( left > right )
        {
            return left;
        }
        return right;
    }

    /**
     * Returns the textual representation of the node for debugging purposes.
     *
     * @return the textual representation of the node.
     */
    @Override
    public String toString()
    {
        // Unary and one-sided operators print only the right operand, e.g. "(- x)". All others
        // print "(left op right)", and a missing operand shows as "null" through String.valueOf.
        switch( operator )
        {
            case Operation.NEGATIVE_VALUE :
            case Operation.NOT :
            case Operation.UP_FROM_EXCL :
            case Operation.UP_FROM :
            case Operation.UP_TO_EXCL :
            case Operation.UP_TO :
            case Operation.POSITIVE_VALUE :
            return "(" + getOperatorSymbol()
                + " " + String.valueOf( rightOperand ) + ")";
            default :
            return "(" + String.valueOf( leftOperand ) + " "
                + getOperatorSymbol() + " " + String.valueOf( rightOperand )
                + ")";
        }
    }

    /**
     * Returns the symbol of the operator of the operation.
     *
     * @return the symbol of the operator of the operation.
     */
    public String getOperatorSymbol()
    {
        switch( operator )
        {
            case Operation.OR :
            return "OR"; //$NON-NLS-1$
            case Operation.AND :
            return "AND"; //$NON-NLS-1$
            case Operation.XOR :
            return "XOR"; //$NON-NLS-1$
            case Operation.EQV :
            return "EQV"; //$NON-NLS-1$
            case Operation.IMP :
            return "IMP"; //$NON-NLS-1$
            case Operation.NOT :
            return "NOT"; //$NON-NLS-1$
            case Operation.LIKE :
            return "LIKE"; //$NON-NLS-1$
            case Operation.STARTS_WITH :
            return "STARTSWITH"; //$NON-NLS-1$
            case Operation.SUBSCRIPT :
            return "SUBSCRIPT"; //$NON-NLS-1$
            case Operation.IN :
            return "IN"; //$NON-NLS-1$
            case Operation.EQUAL :
            return "="; //$NON-NLS-1$
            case Operation.NOT_EQUAL :
            return "!="; //$NON-NLS-1$
            case Operation.GREATER :
            return ">"; //$NON-NLS-1$
            case Operation.GREATER_THAN :
            return ">="; //$NON-NLS-1$
            case Operation.LESS :
            return "<"; //$NON-NLS-1$
            case Operation.LESS_THAN :
            return "<="; //$NON-NLS-1$
            case Operation.CONCAT :
            return "CONCAT"; //$NON-NLS-1$
            case Operation.SUBTRACT :
            return "+"; //$NON-NLS-1$
            case Operation.ADD :
            return "+"; //$NON-NLS-1$
            case Operation.MULTIPLY :
            return "*"; //$NON-NLS-1$
            case Operation.DIVIDE :
            return "/"; //$NON-NLS-1$
            case Operation.PERCENTAGE :
            return "%"; //$NON-NLS-1$
            case Operation.DIVIDE_INTEGER :
            return "DIVIDE_INTEGER"; //$NON-NLS-1$
            case Operation.MOD :
            return "MOD"; //$NON-NLS-1$
            case Operation.EXPONENT :
            return "^"; //$NON-NLS-1$
            case Operation.NEGATIVE_VALUE :
            return "-"; //$NON-NLS-1$
            case Operation.POSITIVE_VALUE :
            return ""; //$NON-NLS-1$
            case Operation.CURRENCY_SYMBOL :
            return "$"; //$NON-NLS-1$
            case Operation.LITERAL :
            return "LITERAL"; //$NON-NLS-1$
            case Operation.TO :
            return "TO"; //$NON-NLS-1$
            case Operation.TO_EXCL_BOTH :
            return "_TO_"; //$NON-NLS-1$
            case Operation.TO_EXCL_LEFT :
            return "_TO"; //$NON-NLS-1$
            case Operation.TO_EXCL_RIGHT :
            return "TO_"; //$NON-NLS-1$
            case Operation.UP_FROM :
            return "UP_FROM"; //$NON-NLS-1$
            case Operation.UP_FROM_EXCL :
            return "UP_FROM_EXCL"; //$NON-NLS-1$
            case Operation.UP_TO :
            return "UP_TO"; //$NON-NLS-1$
            case Operation.UP_TO_EXCL :
            return "UP_TO_EXCL"; //$NON-NLS-1$
            default :
            // Codes without a symbol print as "OP(n)" with the numeric code.
            return "OP(" + operator + ")"; //$NON-NLS-1$
        }
    }

    /**
     * Returns an SQL statement representation of the formula. If the formula cannot be
     * translated to SQL null is returned.
     *
     * @param ctx the evaluation context.
     * @param database the SQL database
     * @param speedOptimization Optimize for fast time to first data.
     * @param inBraces yes = generate SQL conform braces. A formula "1 + 2" would be
     * "(1 + 2)", a formula "1 + ..." would be "1 + ...".
     * @return the SQL representation of the formula, or null if it is not possible to
     * generate the corresponding SQL.
     * @throws ReportException if there is an error in the evaluation or during the SQL
     * generation.
     */
    public String toSql( EvalContext ctx, Database database, boolean speedOptimization, boolean inBraces )
        throws ReportException
    {
        // Without a right operand no SQL is produced, and null is returned.
        if( rightOperand == null )
        {
            return null;
        }

        String left = "";
        String right;

        // Operands of NOT, OR and AND are rendered with inBraces true, and the operands of all
        // other operators with false.
        if( operator != Operation.NOT && operator != Operation.OR && operator != Operation.AND )
        {
            switch( operator )
            {
                case Operation.POSITIVE_VALUE :
                case Operation.CURRENCY_SYMBOL :
                break;
                case Operation.NEGATIVE_VALUE :
                // NEGATIVE_VALUE uses "0" as its left side, so the generic form gives "(0-x)".
                // POSITIVE_VALUE and CURRENCY_SYMBOL keep an empty left side.
                left = "0"; //$NON-NLS-1$
                break;
                default :
                // A binary operator without a left operand gives null.
                if( leftOperand == null )
                {
                    return null;
                }
                left = leftOperand.toSql( ctx, database, speedOptimization, false );
                break;
            }
            right = rightOperand.toSql( ctx, database, speedOptimization, false );
        }
        else
        {
            if( operator != Operation.NOT )
            {
                // The not operator can only apply to rightOperand
                left = leftOperand.toSql( ctx, database, speedOptimization, true );
            }
            right = rightOperand.toSql( ctx, database, speedOptimization, true );
        }

        // The symbol is looked up before the switch. When a case only adjusts left or right and
        // breaks, the final "(left symbol right)" form uses it, and a null symbol then throws.
        final String sqlOperator = Operation.sqlSymbols.get( operator );
        switch( operator )
        {
            case Operation.NOT :
            // NOT wraps its operand as "(NOT ( x ))".
            return "(NOT ( " + right + " ))";
            case Operation.LIKE :
            // LIKE converts wildcards in the rendered pattern: each "*" becomes "%", and each "?"
            // becomes "_" unless it follows "{". For example, 'ab*c?' becomes 'ab%c_'.
            right = right.replace( '*', '%' );
            for( int i = 0; right.indexOf( "?", i ) != -1; i++ )
            {
                i = right.indexOf( "?", i );
                // a '?' directly after '{' is kept
                if( i == 0 || right.charAt( i - 1 ) != '{' )
                {
                    right = right.substring( 0, i ) + '_' + right.substring( i + 1 );
                }
            }
            break;
            case Operation.STARTS_WITH :
            {
                // STARTS_WITH against a constant array, recognized by kind 2300 or by a type code
                // with bit 0x100, becomes one LIKE per element through toSqlLike.
                ConstantFormula constantFormula = null;
                if( rightOperand instanceof ConstantFormula )
                {
                    constantFormula = (ConstantFormula)rightOperand;
                }
                if( constantFormula != null
                    && ( constantFormula.kind == 2300 || (constantFormula.getValueType( ctx ) & 0x100) == 256 ) )
                {
                    return toSqlLike( left, (Object[])constantFormula.value, ctx, database );
                }
                // wrap right with '...%'
                String pattern = right.replace( '*', '%' );
                // The last character of the rendered literal, taken as its closing quote, is
                // replaced by %'. For example, 'ab' becomes 'ab%'.
                right = pattern.substring( 0, pattern.length() - 1 ) + "%'"; //$NON-NLS-1$
                break;
            }
            case Operation.IN :
            {
                try
                {
                    // A prompt field whose value type has bit 0x100 set is evaluated now, and its
                    // array becomes an IN list. If the value is not an Object[], the
                    // ClassCastException is only logged in debug mode and the checks below
                    // continue.
                    if( rightOperand instanceof FieldRef
                        && ((FieldRef)rightOperand).getField() instanceof PromptField
                        && (((Field)((FieldRef)rightOperand).getField()).getValueType() & 0x100) == 256 )
                    {
                        return toSqlIn( left, (Object[])(((FieldRef)rightOperand).eval( ctx )), ctx,
                                        database, speedOptimization );
                    }
                }
                catch( ClassCastException cce )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "right operand in toSQL for 'in' keyword is not an array -> classCast problem." ); //$NON-NLS-1$
                    }
                }
                if( rightOperand instanceof ConstantFormula )
                {
                    ConstantFormula pRightConstant = (ConstantFormula)rightOperand;
                    // A constant array, recognized by kind 2300 or type bit 0x100, also becomes an
                    // IN list.
                    if( pRightConstant.kind == 2300
                        || (pRightConstant.getValueType( ctx ) & 0x100) == 256 )
                    {
                        return toSqlIn( left, (Object[])pRightConstant.value, ctx, database,
                                        speedOptimization );
                    }
                    // A constant range is rewritten as one or two comparisons, built from new
                    // Operation nodes over the same left operand and joined by AND. For example, 1
                    // TO 5 gives the SQL of x >= 1 AND x <= 5.
                    if( pRightConstant.value instanceof FormulaRange ) // Value from to
                    {
                        final FormulaRange range;
                        String minString = null;
                        range = (FormulaRange)pRightConstant.value;

                        // Just convert to a range optimized operation
                        if( range.getFrom() != null )
                        {
                            final int op;
                            Object from;

                            from = range.getFrom();
                            // For an exclusive lower limit, Date subclasses other than plain Date
                            // and java.sql.Date use ">". Those two classes instead move the bound
                            // on by 86400000 ms and use ">=", so the whole bound day is skipped.
                            if( range.isLowLimitIncluded() == true )
                            {
                                op = GREATER_THAN;
                            }
                            else if( from.getClass() != java.util.Date.class
                                && from.getClass() != java.sql.Date.class )
                            {
                                op = GREATER;
                            }
                            else
                            {
                                final java.util.Date max;

                                max = new java.util.Date( ((java.util.Date)from).getTime()
                                    + 86400000L );
                                op = GREATER_THAN;
                                from = max;
                            }
                            minString = new Operation( op, leftOperand, new ConstantFormula( from,
                                                                                             range.getValueType( ctx ),
                                                                                             getSourceSpan() ),
                                getSourceSpan() ).toSql( ctx,
                                                         database,
                                                         speedOptimization,
                                                         inBraces );
                        }
                        if( range.getTo() != null )
                        {
                            final String prefix;
                            final int op;
                            Object to;
                            if( minString != null )
                            {
                                prefix = minString + " AND "; //$NON-NLS-1$
                            }
                            else
                            {
                                prefix = "";
                            }
                            to = range.getTo();
                            // An inclusive upper limit on a plain Date or java.sql.Date moves on
                            // one day and uses "<", so the whole bound day is kept. Other values
                            // use "<=".
                            if( range.isHighLimitIncluded() )
                            {
                                if( to.getClass() != java.util.Date.class
                                    && to.getClass() != java.sql.Date.class )
                                {
                                    op = LESS_THAN;
                                }
                                else
                                {
                                    // include the whole last day
                                    to = new java.util.Date( ((java.util.Date)to).getTime()
                                        + 86400000L );
                                    op = LESS;
                                }
                            }
                            else
                            {
                                op = LESS;
                            }
                            minString = prefix + new Operation( op, leftOperand, new ConstantFormula( to,
                                                                                                      range.getValueType( ctx ),
                                                                                                      getSourceSpan() ),
                                getSourceSpan() ).toSql( ctx,
                                                         database,
                                                         speedOptimization,
                                                         inBraces );
                        }
                        // If both range bounds are null, minString is still null and null is
                        // returned.
                        return minString;
                    }
                    // Other constants break out of the switch and take the generic "(x BETWEEN y)"
                    // form.
                    break;
                }
                if( rightOperand instanceof Operation )
                // we can do optimization with <=,>=,<,> ...
                {
                    // An interval operation on the right is written as bound comparisons through
                    // toSqlOperand. For example, x IN 1 TO 5 becomes "(x >= 1 AND x <= 5)", and x
                    // IN UP_FROM 3 becomes "(x >= 3)".
                    final Operation pRightOperation = (Operation)rightOperand;
                    String minString = "";
                    String maxString = "";
                    String op;
                    int min = 0;
                    int max = 0;
                    switch( pRightOperation.operator )
                    {
                        case UP_FROM :
                        min = GREATER_THAN;
                        minString = toSqlOperand( pRightOperation.rightOperand, min, ctx, database,
                                                  speedOptimization, inBraces );
                        break;
                        case UP_FROM_EXCL :
                        min = GREATER;
                        minString = toSqlOperand( pRightOperation.rightOperand, min, ctx, database,
                                                  speedOptimization, inBraces );
                        break;
                        case TO_EXCL_BOTH :
                        min = GREATER;
                        max = LESS;
                        minString = toSqlOperand( pRightOperation.leftOperand, min, ctx, database,
                                                  speedOptimization, inBraces );
                        maxString = toSqlOperand( pRightOperation.rightOperand, max, ctx, database,
                                                  speedOptimization, inBraces );
                        break;
                        case TO :
                        min = GREATER_THAN;
                        max = LESS_THAN;
                        minString = toSqlOperand( pRightOperation.leftOperand, min, ctx, database,
                                                  speedOptimization, inBraces );
                        maxString = toSqlOperand( pRightOperation.rightOperand, max, ctx, database,
                                                  speedOptimization, inBraces );
                        break;
                        case TO_EXCL_LEFT :
                        min = GREATER;
                        max = LESS_THAN;
                        minString = toSqlOperand( pRightOperation.leftOperand, min, ctx, database,
                                                  speedOptimization, inBraces );
                        maxString = toSqlOperand( pRightOperation.rightOperand, max, ctx, database,
                                                  speedOptimization, inBraces );
                        break;
                        case TO_EXCL_RIGHT :
                        min = GREATER_THAN;
                        max = LESS;
                        minString = toSqlOperand( pRightOperation.leftOperand, min, ctx, database,
                                                  speedOptimization, inBraces );
                        maxString = toSqlOperand( pRightOperation.rightOperand, max, ctx, database,
                                                  speedOptimization, inBraces );
                        break;
                        case UP_TO_EXCL :
                        max = LESS;
                        maxString = toSqlOperand( pRightOperation.rightOperand, max, ctx, database,
                                                  speedOptimization, inBraces );
                        break;
                        case UP_TO :
                        max = LESS_THAN;
                        maxString = toSqlOperand( pRightOperation.rightOperand, max, ctx, database,
                                                  speedOptimization, inBraces );
                        break;
                        default :
                        break;
                    }
                    op = "";
                    if( minString.length() > 0 )
                    {
                        op = op + left + minString;
                    }

                    if( maxString.length() > 0 )
                    {
                        if( op.length() > 0 )
                        {
                            op = op + Operation.sqlSymbols.get( Operation.AND );
                        }
                        op = op + left + maxString;
                    }
                    // When nothing is produced, e.g. for a right operation that is not an
                    // interval, processing continues to the generic BETWEEN form.
                    if( op.length() > 0 )
                    {
                        return "(" + op + ")";
                    }
                }
            }
            break;
            case Operation.EQUAL :
            // Comparing a boolean expression with the SQL texts "(1=1)" or "(1=0)" collapses to
            // the expression or its negation. A boolean FieldRef is compared with 0 instead; e.g.
            // flag = (1=1) becomes "NOT (flag = 0)".
            if( left != null && right != null )
            {
                if( leftOperand.getValueType( ctx ) == 8 )
                {
                    if( !(leftOperand instanceof FieldRef) )
                    {
                        if( right.equals( "(1=1)" ) )
                        {
                            return left;
                        }
                        if( right.equals( "(1=0)" ) )
                        {
                            return "NOT (" + left + ")";
                        }
                    }
                    else
                    {
                        if( right.equals( "(1=1)" ) )
                        {
                            return "NOT (" + leftOperand.toSql( ctx, database, speedOptimization, false ) + " = 0)";
                        }
                        if( right.equals( "(1=0)" ) )
                        {
                            return leftOperand.toSql( ctx, database, speedOptimization, false ) + " = 0";
                        }
                    }
                }
                if( rightOperand.getValueType( ctx ) == 8 )
                {
                    if( !(rightOperand instanceof FieldRef) )
                    {
                        if( left.equals( "(1=0)" ) )
                        {
                            return "NOT (" + right + ")";
                        }
                        if( left.equals( "(1=1)" ) )
                        {
                            return right;
                        }
                    }
                    else
                    {
                        if( left.equals( "(1=0)" ) )
                        {
                            return rightOperand.toSql( ctx, database, speedOptimization, false ) + " = 0";
                        }
                        if( left.equals( "(1=1)" ) )
                        {
                            return "NOT (" + rightOperand.toSql( ctx, database, speedOptimization, false ) + " = 0)";
                        }
                    }
                }
                // Equality with a multi-value prompt field becomes an IN list of the prompt's
                // current values.
                if( rightOperand instanceof FieldRef
                    && ((FieldRef)rightOperand).getField() instanceof PromptField
                    && (((Field)((FieldRef)rightOperand).getField()).getValueType() & 0x100) == 256 )
                {
                    return toSqlIn( left, (Object[])(((FieldRef)rightOperand).eval( ctx )), ctx,
                                    database, speedOptimization );
                }
            }
            // Equality with a constant array of kind 2300 on either side also becomes an IN list.
            // With the array on the left, the right SQL is the tested expression.
            if( rightOperand instanceof ConstantFormula && ((ConstantFormula)rightOperand).kind == 2300 )
            {
                return toSqlIn( left, (Object[])((ConstantFormula)rightOperand).value, ctx, database, speedOptimization );
            }
            if( leftOperand instanceof ConstantFormula && ((ConstantFormula)leftOperand).kind == 2300 )
            {
                return toSqlIn( right, (Object[])((ConstantFormula)leftOperand).value, ctx, database, speedOptimization );
            }
            break;
            case Operation.NOT_EQUAL :
            // NOT_EQUAL is built as NOT over an EQUAL node, so all the EQUAL special forms above
            // also apply in negated form.
            return new Operation( Operation.NOT, null, new Operation( Operation.EQUAL, leftOperand, rightOperand, getSourceSpan() ),
                                  getSourceSpan() ).toSql( ctx, database, speedOptimization, inBraces );
            case Operation.CONCAT :
            case Operation.ADD :
            // CONCAT and ADD use the database's concatenation only when one operand has type code
            // 11. Otherwise they fall to the generic form with " + ".
            if( leftOperand.getValueType( ctx ) != 11 && rightOperand.getValueType( ctx ) != 11 )
            {
                break;
            }
            return database.sqlConcat( leftOperand.toSql( ctx, database, speedOptimization, false ),
                                       rightOperand.toSql( ctx, database, speedOptimization, false ) );
            case Operation.TO :
            // TO renders as "a AND b" without parentheses, the shape the BETWEEN form of IN
            // expects.
            return left + sqlOperator + right;
            case Operation.TO_EXCL_RIGHT :
            case Operation.TO_EXCL_LEFT :
            case Operation.TO_EXCL_BOTH :
            case Operation.UP_FROM :
            case Operation.UP_FROM_EXCL :
            case Operation.UP_TO :
            case Operation.UP_TO_EXCL :
            // The other interval operators render as an empty string when translated on their own.
            return "";
            case Operation.MOD :
            // MOD is rendered by database.convertModOperation from the two operand SQL texts and
            // wrapped in parentheses.
            return "(" + database.convertModOperation( leftOperand.toSql( ctx, database,
                                                                          speedOptimization, false ),
                                                       rightOperand.toSql( ctx, database, speedOptimization,
                                                                           false ) )
                + ")";
            case Operation.PERCENTAGE :
            // PERCENTAGE becomes "((a*100.0)/b)". This matches eval's n1 / n2 * 100, except that
            // eval also rounds to two decimals.
            return "((" + left + "*100.0)/" + right + ")"; //$NON-NLS-1$
            case Operation.EXPONENT :
            // EXPONENT uses the JDBC escape "{fn POWER(a, b)}".
            return "{fn POWER(" + left + ", " + right + ")}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            default :
            break;
        }
        // Operators with no entry in sqlSymbols that reach this point, such as XOR or
        // DIVIDE_INTEGER, raise the not-supported error from FormulaCalendar.sqlNotSupported.
        if( sqlOperator == null )
        {
            throw FormulaCalendar.sqlNotSupported();
        }
        return "(" + left + sqlOperator + right + ")";
    }

    /**
     * Part of the optimization
     *
     * @param ctx the evaluation context
     * @return optimized formula so far
     * @throws ReportException if the optimization fails in checking mode
     */
    public Formula optimize( EvalContext ctx ) throws ReportException
    {
        // Children are optimized first and replaced in place, so the tests below see already
        // folded operands.
        if( leftOperand != null )
        {
            leftOperand = leftOperand.optimize( ctx );
        }
        if( rightOperand != null )
        {
            rightOperand = rightOperand.optimize( ctx );
        }
        try
        {
            final boolean isLeftConstant, isRightConstant;

            // A missing operand counts as constant, so a unary operator over a constant folds too.
            isLeftConstant = leftOperand == null || leftOperand instanceof ConstantFormula;
            isRightConstant = rightOperand == null || rightOperand instanceof ConstantFormula;
            if( isLeftConstant && isRightConstant )
            {
                // A node with only constant operands is evaluated once here and replaced by a
                // ConstantFormula carrying the value and the result type code. For example, 2 + 3
                // becomes the constant 5.0.
                final Object value = eval( ctx );
                return new ConstantFormula( value, getValueType( ctx ), getSourceSpan() );
            }
            else if( ctx.isCheckOnly() )
            {
                // In check-only mode, ConstantFormula2 operands count like constants, and the node
                // becomes a ConstantFormula2 that holds only its result type code.
                final boolean isLeftSuggested, isRightSuggested;
                isLeftSuggested = leftOperand == null || leftOperand instanceof ConstantFormula2;
                isRightSuggested = rightOperand == null || rightOperand instanceof ConstantFormula2;

                if( (isLeftConstant || isLeftSuggested) && (isRightConstant || isRightSuggested) )
                {
                    return new ConstantFormula2( getValueType( ctx ) );
                }
            }

            switch( operator )
            {
                case Operation.OR :
                // OR with a constant TRUE side becomes constant TRUE, and with a constant FALSE
                // side reduces to the other operand.
                if( leftOperand instanceof ConstantFormula )
                {
                    Object value = leftOperand.eval( ctx );
                    if( value.equals( Boolean.TRUE ) )
                    {
                        return new ConstantFormula( Boolean.TRUE, getValueType( ctx ), getSourceSpan() );
                    }
                    else if( value.equals( Boolean.FALSE ) )
                    {
                        return rightOperand;
                    }
                    else if( rightOperand instanceof ConstantFormula && value instanceof Integer )
                    {
                        Object rightValue = rightOperand.eval( ctx );
                        if( rightValue instanceof Integer )
                        {
                            return new ConstantFormula( new Integer( ((Integer)value).intValue()
                                & ((Integer)rightValue).intValue() ), getValueType( ctx ), getSourceSpan() );
                        }
                    }
                    return this;
                }
                else if( rightOperand instanceof ConstantFormula )
                {
                    Object value = rightOperand.eval( ctx );
                    if( value.equals( Boolean.TRUE ) )
                    {
                        return new ConstantFormula( Boolean.TRUE, getValueType( ctx ), getSourceSpan() );
                    }
                    else if( value.equals( Boolean.FALSE ) )
                    {
                        return leftOperand;
                    }
                }
                return this;

                case Operation.AND :
                // AND with a constant TRUE side reduces to the other operand, and with a constant
                // FALSE side becomes constant FALSE.
                if( leftOperand instanceof ConstantFormula )
                {
                    Object value = leftOperand.eval( ctx );
                    if( value.equals( Boolean.TRUE ) )
                    {
                        return rightOperand;
                    }
                    else if( value.equals( Boolean.FALSE ) )
                    {
                        return new ConstantFormula( Boolean.FALSE, getValueType( ctx ), getSourceSpan() );
                    }
                    else if( rightOperand instanceof ConstantFormula && value instanceof Integer )
                    {
                        Object rightValue = rightOperand.eval( ctx );
                        if( rightValue instanceof Integer )
                        {
                            return new ConstantFormula( new Integer( ((Integer)value).intValue()
                                & ((Integer)rightValue).intValue() ), getValueType( ctx ), getSourceSpan() );
                        }
                    }
                    return this;
                }
                else if( rightOperand instanceof ConstantFormula )
                {
                    Object value = rightOperand.eval( ctx );
                    if( value.equals( Boolean.TRUE ) )
                    {
                        return leftOperand;
                    }
                    else if( value.equals( Boolean.FALSE ) )
                    {
                        return new ConstantFormula( Boolean.FALSE, getValueType( ctx ), getSourceSpan() );
                    }
                }
                return this;

                case Operation.NOT :
                // Double negation: NOT over NOT x reduces to x.
                if( rightOperand instanceof Operation && ((Operation)rightOperand).operator == Operation.NOT )
                {
                    return ((Operation)rightOperand).rightOperand;
                }
                return this;

                case Operation.IN :
                // IN over a constant of value type 256 or more whose array is empty becomes
                // constant FALSE.
                if( rightOperand instanceof ConstantFormula
                    && ((ConstantFormula)rightOperand).valueType >= 256 )
                {
                    if( ((Object[])((ConstantFormula)rightOperand).value).length == 0 )
                    {
                        return new ConstantFormula( Boolean.FALSE, getValueType( ctx ), getSourceSpan() );
                    }
                }
                return this;

                case Operation.EQUAL :
                case Operation.NOT_EQUAL :
                {
                    // Comparison with a boolean constant on one side: x = TRUE reduces to x, and x
                    // = FALSE to NOT x. NOT_EQUAL swaps the two results, so x <> FALSE reduces to
                    // x. The left side is tested first.
                    boolean isEqual = operator == EQUAL;
                    if( leftOperand instanceof ConstantFormula )
                    {
                        Object value = leftOperand.eval( ctx );
                        if( value.equals( Boolean.TRUE ) )
                        {
                            if( isEqual )
                            {
                                return rightOperand;
                            }
                            return new Operation( Operation.NOT, null, rightOperand, getSourceSpan() );
                        }
                        else if( value.equals( Boolean.FALSE ) )
                        {
                            if( isEqual )
                            {
                                return new Operation( Operation.NOT, null, rightOperand, getSourceSpan() );
                            }
                            return rightOperand;
                        }
                        else if( value instanceof Object[] )
                        {
                            if( ((Object[])value).length == 0 )
                            {
                                // an empty array never matches
                                return new ConstantFormula( Boolean.FALSE, 8, getSourceSpan() );
                            }
                        }
                        return this;
                    }
                    else if( rightOperand instanceof ConstantFormula )
                    {
                        Object value = rightOperand.eval( ctx );
                        if( value.equals( Boolean.TRUE ) )
                        {
                            if( isEqual )
                            {
                                return leftOperand;
                            }
                            return new Operation( Operation.NOT, null, leftOperand, getSourceSpan() );
                        }
                        else if( value.equals( Boolean.FALSE ) )
                        {
                            if( isEqual )
                            {
                                return new Operation( Operation.NOT, null, leftOperand, getSourceSpan() );
                            }
                            return leftOperand;
                        }
                        else if( value instanceof Object[] )
                        {
                            if( ((Object[])value).length == 0 )
                            {
                                // an empty array never matches
                                return new ConstantFormula( Boolean.FALSE, 8, getSourceSpan() );
                            }
                        }
                    }
                    return this;
                }

                default :
                return this;
            }
        }
        catch( Exception e )
        {
            // In check-only mode, any exception here is rethrown after wrapping by the evaluator.
            // Otherwise it is dropped, and the node is returned with its children already
            // optimized.
            if( ctx.isCheckOnly() )
            {
                throw ctx.getEvaluator().wrapException( e, this );
            }
            return this;
        }
    }

    /**
     * Returns the SQL representation of the in operator.
     *
     * @param leftString the left operand SQL expression.
     * @param rightArray the right operand array
     * @param ctx the context
     * @param database the database
     * @param speedOptimization optimize for fast time to first data
     *
     * @return the SQL representation of the in operator.
     *
     * @throws ReportException if the SQL generation fails
     */
    private static String toSqlIn( final String leftString, Object[] rightArray, final EvalContext ctx,
                                   final Database database, final boolean speedOptimization )
        throws ReportException
    {
        String pInSql;
        FormulaRange range;
        final ArrayList<Object> pConstantList; // contains only constants (no FormulaRanges)
        final ArrayList<Object> pFormulaRangeList;
        final Iterator<Object> iterator;
        final StringBuffer buffer;

        // A null array is treated as empty, which leads to "(1=0)" below.
        if( rightArray == null )
        {
            rightArray = new Object[0];
        }

        pConstantList = new ArrayList<Object>();
        pFormulaRangeList = new ArrayList<Object>();
        // Range elements, bare or inside a ConstantFormula, are separated from single values. The
        // values then form one IN list, and each range gets its own pair of comparisons.
        for( int j = 0; j < rightArray.length; j++ )
        {
            if( (rightArray[j] instanceof ConstantFormula
                && ((ConstantFormula)rightArray[j]).value instanceof FormulaRange)
                || (rightArray[j] instanceof FormulaRange) )
            {
                pFormulaRangeList.add( rightArray[j] );
            }
            else
            // Items
            {
                pConstantList.add( rightArray[j] );
            }
        }

        // Layout for values a, b and range 1 TO 5: "((x IN (a,b)) OR ((x >= 1 AND x <= 5)))". Each
        // further range is joined with " OR ".
        buffer = new StringBuffer( rightArray.length * 10 );
        buffer.append( '(' );
        if( pConstantList.size() > 0 )
        {
            boolean isFirst = true;
            iterator = pConstantList.iterator();

            buffer.append( '(' );
            buffer.append( leftString ).append( " IN (" );
            while( iterator.hasNext() )
            {
                Object ele = iterator.next();
                String string;
                if( isFirst == true )
                {
                    isFirst = false;
                }
                else
                {
                    buffer.append( ',' );
                }
                // Formula elements render through their own toSql, and other objects through
                // ConstantFormula.valueToSql.
                if( ele instanceof Formula )
                {
                    string = ((Formula)ele).toSql( ctx, database, speedOptimization, false );
                }
                else
                {
                    string = ConstantFormula.valueToSql( ele, ctx, database );
                }
                buffer.append( string );
            }
            buffer.append( "))" );

            if( pFormulaRangeList.size() > 0 )
            {
                buffer.append( " OR " );
            }
        }

        if( pFormulaRangeList.size() > 0 )
        {
            boolean isFirst = true;
            final Iterator<Object> pIterator = pFormulaRangeList.iterator();

            buffer.append( '(' );

            while( pIterator.hasNext() )
            {
                Object ele = pIterator.next();
                if( isFirst == true )
                {
                    isFirst = false;
                }
                else
                {
                    buffer.append( " OR " );
                }
                buffer.append( '(' );
                if( ele instanceof FormulaRange )
                {
                    range = (FormulaRange)ele;
                }
                else
                {
                    range = (FormulaRange)((ConstantFormula)ele).value;
                }

                // Each range bound uses ">=" or ">" and "<=" or "<" according to its inclusion
                // flag. A range with no bounds leaves an empty "()" group.
                if( range.getFrom() != null )
                {
                    final int op;

                    if( range.isLowLimitIncluded() == true )
                    {
                        op = GREATER_THAN;
                    }
                    else
                    {
                        op = GREATER;
                    }

                    // The bound is wrapped in a ConstantFormula typed with the range's value type,
                    // so it renders as a SQL literal of that type.
                    pInSql = new ConstantFormula( range.getFrom(), range.getValueType( ctx ), null )
                        .toSql( ctx, database, speedOptimization, false );
                    buffer.append( leftString ).append( sqlSymbols.get( op ) ).append( pInSql );
                }

                if( range.getTo() != null )
                {
                    final int op;

                    if( range.getFrom() != null )
                    {
                        buffer.append( " AND " );
                    }
                    if( range.isHighLimitIncluded() )
                    {
                        op = LESS_THAN;
                    }
                    else
                    {
                        op = LESS;
                    }
                    pInSql = new ConstantFormula( range.getTo(), range.getValueType( ctx ), null )
                        .toSql( ctx, database, speedOptimization, false );
                    buffer.append( leftString ).append( sqlSymbols.get( op ) ).append( pInSql );
                }
                buffer.append( ')' );
            }
            buffer.append( ')' );
        }
        buffer.append( ')' );
        // no values at all
        if( buffer.length() == 2 )
        {
            // If only the outer "()" was written, there were no elements, and "(1=0)" is returned
            // so that no rows match.
            return "(1=0)"; //$NON-NLS-1$
        }
        return buffer.toString();
    }

    /**
     * Returns the SQL statement used in the case of STARTS_WITH with a list of values. The SQL looks like:
     * leftString LIKE values[0] OR leftString LIKE values[1]..
     *
     * @param leftString the first operand parsed for SQL
     * @param values the values to start with
     * @param ctx the EvalContext
     * @param database The database
     *
     * @return the SQL statement
     * @throws ReportException if there is an error parsing the operation
     */
    private static String toSqlLike( final String leftString, final Object[] values, final EvalContext ctx,
                                     final Database database )
        throws ReportException
    {
        String inString;
        final StringBuffer buffer = new StringBuffer( values.length * 10 );

        buffer.append( '(' );
        // Produces "(x LIKE 'a%' OR x LIKE 'b%')" for the values a and b.
        for( int i = 0; i < values.length; i++ )
        {
            if( i > 0 )
            {
                buffer.append( " OR " ); //$NON-NLS-1$
            }
            buffer.append( leftString ).append( " LIKE " ); //$NON-NLS-1$
            {
                // Non-constant formulas are rendered and joined with '%' through
                // database.sqlConcat. Constants are rendered as literals, with "*" turned into "%"
                // and the closing quote replaced by %'.
                if( values[i] instanceof ConstantFormula == false && values[i] instanceof Formula )
                {
                    inString = ((Formula)values[i]).toSql( ctx, database, false, false );
                    inString = database.sqlConcat( inString, "'%'" ); //$NON-NLS-1$
                }
                else
                {
                    inString = ConstantFormula.valueToSql( values[i], ctx, database );
                    inString = inString.replace( '*', '%' );
                    inString = inString.substring( 0, inString.length() - 1 ) + "%'"; //$NON-NLS-1$
                }
            }
            buffer.append( inString );
        }
        buffer.append( ')' );
        // An empty values array leaves "()" and yields an empty string.
        if( buffer.length() == 2 )
        {
            return "";
        }
        return buffer.toString();
    }

    /**
     * {@inheritDoc}
     */
    public void setReferencing( EvalContext ctx ) throws ReportException
    {
        // Delegates to each present operand; the node itself adds no references.
        if( leftOperand != null )
        {
            leftOperand.setReferencing( ctx );
        }
        if( rightOperand != null )
        {
            rightOperand.setReferencing( ctx );
        }
    }

    /**
     * Returns the SQL comparison operator followed by the SQL of the operand. Date operands compared with
     * "&gt;" or "&lt;=" are compared against the following day instead.
     *
     * @param operand the operand
     * @param operator the comparison operator
     * @param ctx the evaluation context
     * @param database the database
     * @param speedOptimization optimize for fast time to first data
     * @param inBraces generate SQL conform braces
     * @return the SQL or an empty string if there is no operand
     * @throws ReportException if the SQL generation fails
     */
    private String toSqlOperand( Formula operand,
                                 int operator,
                                 EvalContext ctx,
                                 Database database,
                                 boolean speedOptimization,
                                 boolean inBraces )
        throws ReportException
    {
        if( operand != null )
        {
            // Only operands of type code 9 are adjusted. GREATER becomes GREATER_THAN and
            // LESS_THAN becomes LESS, with the operand wrapped in a Substring node built with code
            // 1124 and the inline constants "d" and 1.
            if( operand.getValueType( ctx ) == 9 )
            {
                switch( operator )
                {
                    case GREATER :
                    {
                        operator = GREATER_THAN;
                        ConstantFormula dateUnit = new ConstantFormula( "d", 11, getSourceSpan() ); //$NON-NLS-1$
                        ConstantFormula amount = new ConstantFormula( Integer.valueOf( 1 ), 6, getSourceSpan() );
                        dateUnit.setInline( true );
                        amount.setInline( true );
                        operand = new Substring( 1124, new Formula[] { dateUnit, amount, operand }, getSourceSpan() );
                        break;
                    }
                    // GREATER_THAN and LESS keep the operand as it is.
                    case GREATER_THAN :
                    case LESS :
                    break;
                    case LESS_THAN :
                    {
                        operator = LESS;
                        ConstantFormula dateUnit = new ConstantFormula( "d", 11, getSourceSpan() ); //$NON-NLS-1$
                        ConstantFormula amount = new ConstantFormula( Integer.valueOf( 1 ), 6, getSourceSpan() );
                        dateUnit.setInline( true );
                        amount.setInline( true );
                        operand = new Substring( 1124, new Formula[] { dateUnit, amount, operand }, getSourceSpan() );
                        break;
                    }
                    default :
                    // Other operators render at once, without wrapping.
                    return sqlSymbols.get( operator ) + operand.toSql( ctx, database, speedOptimization, inBraces );
                }
            }
            return sqlSymbols.get( operator ) + operand.toSql( ctx, database, speedOptimization, inBraces );
        }
        // A null operand yields "", which the IN case in toSql treats as no bound.
        return "";
    }

    /**
     * {@inheritDoc}
     */
    public FormulaReference[] getOperands()
    {
        // Collects references from the left operand, then the right. Returns null instead of an
        // empty array when neither yields any.
        final List<FormulaReference> list = new ArrayList<FormulaReference>();
        collectReferences( leftOperand, list );
        collectReferences( rightOperand, list );
        if( list.size() > 0 )
        {
            return list.toArray( new FormulaReference[list.size()] );
        }
        return null;
    }

}
