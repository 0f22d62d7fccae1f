/*
 * Evaluates, types, simplifies and turns into SQL a formula node that applies one operator, given
 * as an integer code, to a left and a right operand; unary operators keep only the right operand.
 * getValueType checks the operand types once and caches them in leftType and rightType. eval calls
 * getValueType first when those are unset, so the cached types can be handed to
 * AstErrors.evalOperand. eval then switches on the operator code and works on runtime values:
 * booleans, numbers through NumberOps, dates and times through Calendar, strings, arrays and
 * FormulaRange ranges. simplify folds constant operands into literals and applies boolean
 * shortcuts. toSql writes SQL for a SqlSyntax using OPERATOR_SYMBOLS, rewriting IN lists, ranges,
 * LIKE patterns and string subscripts into other SQL forms.
 */
package com.inet.report.formula.ast;

import com.inet.lib.list.IntStringMap;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseMysql;
import com.inet.report.Field;
import com.inet.report.FormulaRange;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.CalendarUtil;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaEnvironment;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.TypeContext;
import com.inet.report.formula.ValueTypes;
import com.inet.report.formula.number.NumberOps;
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
 * Represents an operation with one or two arguments, like <code>a+b</code> or
 * the unary negative of <code>-a</code>.
 */
public class Operation extends Expression implements Serializable
{
    private static final int[] SORTED_CODES = { 8, 7, 9, 15, 10, 11, 6 };

    /**
     * Maps an operator code to the SQL token that toSql puts between the two operand strings, with
     * its own padding spaces. It is filled once in the static block at the end of the class. A
     * code with no entry makes toSql throw unsupportedOperator unless an earlier case has already
     * returned.
     */
    static final IntStringMap OPERATOR_SYMBOLS = new IntStringMap();

    /**
     * Result of the most recent eval, written only by the branches that assign it; copyNode
     * carries it over to the copy.
     */
    private Object value;

    /**
     * Null for unary operators. simplify may replace it with its optimized form.
     */
    private Evaluable leftOperand;

    private Evaluable rightOperand;

    /**
     * Set at construction. The constructor may turn binary minus or plus into their unary codes,
     * and toSql may switch = to IN on this node before calling itself again.
     */
    private int operator;

    /**
     * Integer.MIN_VALUE means not yet computed. getValueType stores the left operand's type here,
     * or -1 for operators without a left operand, and eval passes it to AstErrors.evalOperand.
     */
    private int leftType = Integer.MIN_VALUE;

    /**
     * Uses the same sentinel as leftType and is set together with it by getValueType. The IN
     * branch of toSql also fills it lazily.
     */
    private int rightType = Integer.MIN_VALUE;

    /**
     * Creates an Operation.
     *
     * @param operator  the operator.
     * @param leftOperand left  operand, null for unary operators.
     * @param rightOperand  right operand.
     * @param environment the formula environment
     */
    public Operation( int operator, Evaluable leftOperand, Evaluable rightOperand, FormulaEnvironment environment )
    {
        super( environment );
        this.operator = operator;
        this.leftOperand = leftOperand;
        this.rightOperand = rightOperand;
        // With no left operand, binary minus (181) becomes unary minus (221) and binary plus (182)
        // becomes unary plus (220), so eval, getValueType, toString and toSql treat the node as a
        // negation or a plain value. Other codes keep their value even when the left operand is
        // null.
        if( leftOperand == null )
        {
            // rewrite to unary
            switch( this.operator )
            {
                case 181:
                {
                    this.operator = 221;
                    break;
                }
                case 182:
                {
                    this.operator = 220;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Return left operand.
     *
     * @return the left operand
     */
    public Evaluable getLeftOperand()
    {
        return leftOperand;
    }

    /**
     * Return right operand.
     *
     * @return right operand
     */
    public Evaluable getRightOperand()
    {
        return rightOperand;
    }

    /**
     * Return operator code.
     *
     * @return operator code
     */
    public int getOperator()
    {
        return operator;
    }

    @Override
    public Object eval( EvalContext context ) throws ReportException
    {
        // In syntax-check mode, a logical operator (codes up to 116) whose left operand is a
        // literal of kind 2400 yields FALSE before any operand is evaluated. The same test on the
        // right operand follows once the left side has been evaluated.
        if( operator <= 116 && (leftOperand instanceof LiteralNode) && ((LiteralNode)leftOperand).kind == 2400 && context.isSyntaxCheck() )
            return value =  Boolean.FALSE;

        // The operand types are computed lazily on the first real evaluation, because evalOperand
        // receives leftType and rightType. During a syntax check this step is skipped, so the
        // types handed on may still be Integer.MIN_VALUE.
        if( leftType == Integer.MIN_VALUE && !context.isSyntaxCheck() )
            getValueType(context);

        // NOT (124) and nodes without a left operand never evaluate a left side, so leftValue
        // stays null for every unary operator.
        Object leftValue = (operator == 124 || leftOperand == null) ? null : AstErrors.evalOperand( leftOperand, getPosition(), leftType, context );

        if( operator <= 116 && (rightOperand instanceof LiteralNode) && ((LiteralNode)rightOperand).kind == 2400 && context.isSyntaxCheck() )
            return value =  Boolean.FALSE;

        // In syntax-check mode, OR with a TRUE left side returns TRUE and AND with a FALSE left
        // side returns FALSE without evaluating the right operand. Outside syntax checks both
        // sides are evaluated. Neither shortcut updates value.
        if( operator == 109 && leftValue != null && leftValue instanceof Boolean && ((Boolean)leftValue).booleanValue() && context.isSyntaxCheck()  )
            return Boolean.TRUE;

        if( operator == 112 && leftValue != null && leftValue instanceof Boolean && !((Boolean)leftValue).booleanValue()&& context.isSyntaxCheck()  )
            return Boolean.FALSE;

        // The right operand is evaluated with the cached right type for every operator that gets
        // past the shortcuts above.
        Object rightValue = AstErrors.evalOperand( rightOperand, getPosition(), rightType, context );

        // With a non-zero null behavior, a null placeholder on either side makes the whole
        // operation yield the placeholder, before any operator-specific rule applies.
        if( context.getNullBehavior() != 0 && (leftValue == NULL_PLACEHOLDER || rightValue == NULL_PLACEHOLDER) )
            return NULL_PLACEHOLDER;

        // null placeholder rules
        if( leftValue == null && rightValue instanceof Number && (operator >= 181 && operator <= 240) && context.isSyntaxCheck() )
            leftValue = new Double( 0 );
        // During a syntax check, a null operand beside a number is replaced by 0.0 for the
        // arithmetic codes 181 to 240, as the left side was just above. On the right side,
        // division (210) and integer division (200) are left out, so no zero divisor is put in.
        // Example: checking x + 5 with x null computes 0.0 + 5.
        if( leftValue instanceof Number && rightValue == null && (operator >= 181 && operator <= 240) && operator != 210 && operator != 200 && context.isSyntaxCheck() )
            rightValue = new Double( 0 );

        // Both operands null gives null for every operator, so each case below sees at least one
        // non-null value.
        if( leftValue == null && rightValue == null )
            return null;

        switch( operator )
        {
            case 109: // OR
                // If either side is a Boolean, the OR is logical and a non-Boolean side counts as
                // false. So TRUE OR null is TRUE, and FALSE OR 7 is FALSE.
                if( leftValue instanceof Boolean || rightValue instanceof Boolean )
                {
                    boolean l = false;
                    if( leftValue instanceof Boolean )
                        l = ((Boolean)leftValue).booleanValue();
                    boolean r = false;
                    if( rightValue instanceof Boolean )
                        r = ((Boolean)rightValue).booleanValue();
                    return value =  (l || r ? Boolean.TRUE : Boolean.FALSE);
                }
                // Two Integers are combined bitwise: 12 OR 10 gives 14 (1100 | 1010 = 1110). Any
                // other mix of values returns FALSE.
                if( leftValue instanceof Integer && rightValue instanceof Integer )
                {
                    int l = ((Integer)leftValue).intValue();
                    int r = ((Integer)rightValue).intValue();
                    return new Integer(l | r );
                }
                return Boolean.FALSE;
            case 112: // AND
                // Same rules as OR: a non-Boolean side counts as false, so TRUE AND null is FALSE.
                // Two Integers give the bitwise AND, so 12 AND 10 is 8 (1100 & 1010 = 1000).
                if( leftValue instanceof Boolean || rightValue instanceof Boolean )
                {
                    boolean l = false;
                    if( leftValue instanceof Boolean )
                        l = ((Boolean)leftValue).booleanValue();
                    boolean r = false;
                    if( rightValue instanceof Boolean )
                        r = ((Boolean)rightValue).booleanValue();
                    return value =  (l && r ? Boolean.TRUE : Boolean.FALSE);
                }
                if( leftValue instanceof Integer && rightValue instanceof Integer )
                {
                    int l = ((Integer)leftValue).intValue();
                    int r = ((Integer)rightValue).intValue();
                    return new Integer(l & r );
                }
                return Boolean.FALSE;

            case 114: // XOR
            {
                // Each non-Boolean side counts as false, so TRUE XOR null is TRUE and FALSE XOR
                // null is FALSE.
                boolean xleftValue = false;
                if( leftValue instanceof Boolean )
                    xleftValue = ((Boolean)leftValue).booleanValue();
                boolean xrightValue = false;
                if( rightValue instanceof Boolean )
                    xrightValue = ((Boolean)rightValue).booleanValue();
                return value = (xleftValue ^ xrightValue) ? Boolean.TRUE : Boolean.FALSE;
            }

            case 115: // EQV
            {
                // A non-Boolean side counts as false, so FALSE EQV null is TRUE and TRUE EQV null
                // is FALSE.
                boolean eleftValue = false;
                if( leftValue instanceof Boolean )
                    eleftValue = ((Boolean)leftValue).booleanValue();
                boolean erightValue = false;
                if( rightValue instanceof Boolean )
                    erightValue = ((Boolean)rightValue).booleanValue();
                return value = (eleftValue == erightValue) ? Boolean.TRUE : Boolean.FALSE;
            }

            case 116: // IMP
            {
                // The test reduces to left && !right. The result is FALSE only for TRUE IMP FALSE,
                // or TRUE IMP a non-Boolean, and TRUE otherwise, including FALSE IMP anything.
                boolean iimpl1 = false;
                if( leftValue instanceof Boolean )
                    iimpl1 = ((Boolean)leftValue).booleanValue();
                boolean iimpl2 = false;
                if( rightValue instanceof Boolean )
                    iimpl2 = ((Boolean)rightValue).booleanValue();
                return value = (iimpl1 && (!iimpl1 || !iimpl2) ? Boolean.FALSE : Boolean.TRUE);
            }

            case 124: // NOT
            {
                // Only the right value is read. A non-Boolean counts as false, so NOT applied to a
                // number gives TRUE.
                boolean notValue = false;
                if( rightValue instanceof Boolean )
                    notValue = ((Boolean)rightValue).booleanValue();
                return value = !notValue ? Boolean.TRUE : Boolean.FALSE;
            }

            case 132: // LIKE
                // Pattern matching is left to the TypeContext, and its result is returned without
                // being stored in value.
                return context.getTypeContext().like( leftValue, rightValue );

            case 133: // STARTSWITH
            {
                // A non-String left side gives FALSE whatever the right side holds.
                String left = leftValue instanceof String ? (String)leftValue : null;
                String right = rightValue instanceof String ? (String)rightValue : null;

                if( left==null )
                    {return Boolean.FALSE;}
                // An array on the right matches if any String element is a prefix of the left
                // text; other elements are skipped. Example: "report" STARTSWITH ["x", 3, "rep"]
                // is TRUE, while an array with no match or no Strings gives FALSE.
                if( rightValue instanceof Object[] )
                {
                    // try all array values
                    for( int i = 0; i < ((Object[])rightValue).length; i++)
                    {
                        Object value2 = ((Object[])rightValue)[i];

                        if( value2 instanceof String )
                        {
                            if( left.startsWith( (String)value2 ) )
                            {
                                return Boolean.TRUE;
                            }
                        }
                    }
                    return Boolean.FALSE;
                }

                // Reached only with a String left side and a non-array right side. A non-String
                // right value gives FALSE.
                return value =  right != null && left.startsWith( right ) ? Boolean.TRUE : Boolean.FALSE;
            }
            case 134: // SUBSCRIPT
                // The left value is the selector (an index or a range) and the right value is the
                // string or array being indexed.
                return subscript( leftValue, rightValue, context );

            case 135: // IN
                // Unlike =, IN gives null as soon as either side is null.
                if( leftValue == null || rightValue == null )
                    return null;
                return value =  containsValue( leftValue, rightValue, context.getTypeContext(), context.getLocale() );

            case 141: // =
            case 142: // !=
            {
                boolean negate = operator == 142;
                // Arrays mean membership. An array on the right is searched for the left value;
                // otherwise an array on the left is searched for the right value. Any other pair
                // is equal when TypeContext.compare returns 0. Example: 3 = [1, 3] is TRUE and 3
                // != [1, 3] is FALSE.
                if( leftValue != null && rightValue != null )
                {
                    // Comparing against a range means membership, as for a list holding only the
                    // range; != negates it.
                    if( rightValue instanceof FormulaRange )
                        rightValue = new Object[] { rightValue };
                    if( rightValue instanceof Object[] )
                        value = containsAny( leftValue, (Object[])rightValue, context.getTypeContext(), context.getLocale() );
                    else if( leftValue instanceof Object[] )
                        value = containsAny( rightValue, (Object[])leftValue, context.getTypeContext(), context.getLocale() );
                    else
                        value = context.getTypeContext().compare( leftValue, rightValue ) == 0 ? Boolean.TRUE : Boolean.FALSE;
                    if( negate && value != null )
                        value = value == Boolean.TRUE ? Boolean.FALSE : Boolean.TRUE;
                    return value;
                }
                // When exactly one side is null and the left operand is a literal, = gives FALSE
                // and != gives TRUE, because the other side is never null here. In every other
                // one-sided null case the result is null. These returns are not stored in value.
                if( leftValue == null && leftOperand instanceof LiteralNode )
                    return negate ? rightValue != null : rightValue == null;
                if( rightValue == null && leftOperand instanceof LiteralNode )
                    return negate ? leftValue != null : leftValue == null;
                return null;
            }

            case 143: // >
                // The ordering operators give null if either side is null. Otherwise they test the
                // sign of TypeContext.compare, e.g. > is TRUE when compare returns a positive
                // number.
                if( leftValue == null || rightValue == null )
                    return null;
                return value = context.getTypeContext().compare( leftValue, rightValue ) > 0 ? Boolean.TRUE : Boolean.FALSE;

            case 144: // >=
                if( leftValue == null || rightValue == null )
                    return null;
                return value = context.getTypeContext().compare( leftValue, rightValue ) >= 0 ? Boolean.TRUE : Boolean.FALSE;

            case 145: // <
                if( leftValue == null || rightValue == null )
                    return null;
                return value = context.getTypeContext().compare( leftValue, rightValue ) < 0 ? Boolean.TRUE : Boolean.FALSE;

            case 146: // <=
                if( leftValue == null || rightValue == null )
                    return null;
                return value = context.getTypeContext().compare( leftValue, rightValue ) <= 0 ? Boolean.TRUE : Boolean.FALSE;

            case 150: // CONCAT
            {
                // A null side is left out, so "a" CONCAT null gives "a", and two numbers join as
                // text: 1 CONCAT 2 gives "12".
                String left = leftValue instanceof String ? (String)leftValue : null;
                String right = rightValue instanceof String ? (String)rightValue : null;
                // CONCAT turns non-String operands into text with String.valueOf. If both are
                // null, it returns "".
                if( leftValue == null && rightValue == null )
                    return "";
                if( left == null && leftValue != null )
                    left = String.valueOf( leftValue );
                if( right == null && rightValue != null )
                    right = String.valueOf( rightValue );
                if( left == null && right != null )
                    return right;
                if( left != null && right == null )
                    return left;
                if( left != null && right != null )
                    return left + right;
                return null;
            }

            case 170: // TO
                {
                    // Both bounds are included. Time is tested before Date because java.sql.Time
                    // is a subclass of java.util.Date. A Time pair gets the unit "s", a Date pair
                    // gets "d", and any other pair, numbers included, is kept as given without a
                    // unit.
                    if( leftValue instanceof Time && rightValue instanceof Time )
                        return value =  new PositionedRange( leftValue, rightValue, "s", true, true, getPosition() );
                    if( leftValue instanceof Date && rightValue instanceof Date )
                        return value =  new PositionedRange( leftValue, rightValue, "d", true, true, getPosition() );
                    return value =  new PositionedRange( leftValue, rightValue, true, true, getPosition() );
                }
            case 172: // _TO
                {
                    // Low bound excluded, high bound included. Unlike TO, two numbers are
                    // converted to Double bounds, so 1 _TO 5 becomes a range from 1.0 (excluded)
                    // to 5.0 (included).
                    if( leftValue instanceof Number && rightValue instanceof Number )
                        return value = new PositionedRange( new Double( ((Number)leftValue).doubleValue() ), new Double( ((Number)rightValue).doubleValue() ), false, true, getPosition() );
                    if( leftValue instanceof Time && rightValue instanceof Time )
                        return value = new PositionedRange( leftValue, rightValue, "s", false, true, getPosition() );
                    if( leftValue instanceof Date && rightValue instanceof Date )
                        return value =  new PositionedRange( leftValue, rightValue, "d", false, true, getPosition() );
                    return value =  new PositionedRange( leftValue, rightValue, false, true, getPosition() );
                }
            case 173: // _TO_
                {
                    // Both bounds are excluded; numbers, times and dates are handled as in _TO.
                    if( leftValue instanceof Number && rightValue instanceof Number )
                        return value =  new PositionedRange( new Double( ((Number)leftValue).doubleValue() ), new Double( ((Number)rightValue).doubleValue() ), false, false, getPosition() );
                    if( leftValue instanceof Time && rightValue instanceof Time )
                        return value =  new PositionedRange( leftValue, rightValue, "s", false, false, getPosition() );
                    if( leftValue instanceof Date && rightValue instanceof Date )
                        return value =  new PositionedRange( leftValue, rightValue, "d", false, false, getPosition() );
                    return value =  new PositionedRange( leftValue, rightValue, false, false, getPosition() );
                }
            case 174: // UP_FROM
                // Builds a one-sided range with the right value as an included low bound and no
                // high bound; numbers get the unit "d" like dates. A value that is neither a date,
                // a number nor a string falls through the following cases down to TO_, which
                // builds a two-sided range from leftValue and rightValue.
                if( rightValue instanceof Date || rightValue instanceof Number )
                    return value =  new PositionedRange( rightValue, null, "d", true, false, getPosition() );
                if( rightValue instanceof String )
                    return value =  new PositionedRange( rightValue, null, true, false, getPosition() );
                // fall through
            case 175: // UP_FROM_EXCL
                // Open range above an excluded low bound, built from the right value.
                if( rightValue instanceof Date || rightValue instanceof Number )
                    return value =  new PositionedRange( rightValue, null, "d", false, false, getPosition() );
                if( rightValue instanceof String )
                    return value =  new PositionedRange( rightValue, null, false, false, getPosition() );
                // fall through
            case 176: // UP_TO
                // Open range below the right value, with that high bound marked as included.
                if( rightValue instanceof Date || rightValue instanceof Number )
                    return value =  new PositionedRange( null, rightValue, "d", false, true, getPosition() );
                if( rightValue instanceof String )
                    return value =  new PositionedRange( null, rightValue, false, true, getPosition() );
                // fall through
            case 177: // UP_TO_EXCL
                // Open range below an excluded high bound, built from the right value.
                if( rightValue instanceof Date || rightValue instanceof Number )
                    return value =  new PositionedRange( null, rightValue, "d", false, false, getPosition() );
                if( rightValue instanceof String )
                    return value =  new PositionedRange( null, rightValue, false, false, getPosition() );
                // fall through
            case 171: // TO_
                {
                    // Low bound included, high bound excluded. This is reached directly for TO_,
                    // or by fall-through from the one-sided cases, where leftValue is null because
                    // those operators have no left operand.
                    if( leftValue instanceof Number && rightValue instanceof Number )
                        return value =  new PositionedRange( new Double( ((Number)leftValue).doubleValue() ), new Double( ((Number)rightValue).doubleValue() ), true, false, getPosition() );
                    if( leftValue instanceof Time && rightValue instanceof Time )
                        return value =  new PositionedRange( leftValue, rightValue, "s", true, false, getPosition() );
                    if( leftValue instanceof Date && rightValue instanceof Date )
                        return value =  new PositionedRange( leftValue, rightValue, "d", true, false, getPosition() );
                    return value =  new PositionedRange( leftValue, rightValue, true, false, getPosition() );
                }

            case 181: // subtraction
                // The case is chosen by operand class. The Time cases come before the Date cases
                // because java.sql.Time is a Date and would otherwise take the day-based branches.
                // Number minus Time, and every pair not listed, such as String minus Number, raise
                // a formula error at this node's position. A null side gives null.
                if( leftValue instanceof Number && rightValue instanceof Number )
                    return value = NumberOps.of((Number)leftValue).subtract((Number)rightValue);
                else if( leftValue != null && rightValue != null )
                {
                    if( leftValue instanceof Time && rightValue instanceof Number )
                    {
                        // The number is taken as whole seconds, the fraction dropped by intValue,
                        // and subtracted from the time. The Calendar wraps past midnight and only
                        // hour, minute and second are kept, so 00:00:10 minus 20 gives 23:59:50.
                        int seconds = ((Number)rightValue).intValue();
                        Calendar cal = CalendarUtil.getCalendar( context.getLocale() );
                        cal.setTime( (Date)leftValue );
                        cal.add( Calendar.SECOND, 0 - seconds );
                        return new Time( cal.get( Calendar.HOUR_OF_DAY ), cal.get( Calendar.MINUTE ), cal.get( Calendar.SECOND ) );
                    }
                    else if( leftValue instanceof Time && rightValue instanceof Time )
                    {
                        Time timeLeft = (Time)leftValue;
                        Time timeRight = (Time)rightValue;
                        // Both times become seconds since midnight and the difference is returned
                        // in seconds: 10:00:00 minus 09:30:00 is 36000 - 34200 = 1800.0.
                        int ileft = timeLeft.getHours() * 60 * 60 + timeLeft.getMinutes() * 60 + timeLeft.getSeconds();
                        int iright = timeRight.getHours() * 60 * 60 + timeRight.getMinutes() * 60 + timeRight.getSeconds();
                        return value = new Double( ileft - iright );
                    }
                    else if( leftValue instanceof Date && rightValue instanceof Date )
                    {
                        Date dateLeft = (Date)leftValue;
                        Date dateRight = (Date)rightValue;

                        // The millisecond difference is corrected by the change in time-zone
                        // offset between the two dates (getTimezoneOffset is in minutes), so it
                        // counts local clock time. Two dates 48 hours apart with equal offsets
                        // give 172800000 / 86400000 = 2.0 days; fractions of a day are kept.
                        double diff = dateLeft.getTime() - dateRight.getTime(); // millisecs.
                        double tz_diff = (dateLeft.getTimezoneOffset() - dateRight.getTimezoneOffset()) * 60 * 1000; // millisecs

                        // difference in days
                        return new Double( (diff - tz_diff) / (1000 * 60 * 60 * 24) );
                    }
                    else if( leftValue instanceof Date && rightValue instanceof Number )
                    {
                        // Subtracting a number of days means adding its negation, fraction
                        // included, so a date minus 1.5 moves back one day and twelve hours.
                        return value = addDaysToDate( new Double( 0 - ((Number)rightValue).doubleValue() ), (Date)leftValue, context.getLocale() );
                    }
                    else if( leftValue instanceof Number && rightValue instanceof Time )
                        throw FormulaException.create( ErrorCode.RightValueReq, getPosition(), "subtract", "number", "number" );
                    else
                        throw FormulaException.create( ErrorCode.UnsupportedValueType, getPosition(), "subtract" );
                }
                else
                    return null;

            case 182: // addition
                {
                    // Null on either side gives null before any type dispatch.
                    if( leftValue == null || rightValue == null )
                        return value =  null;
                    // Merges arrays: a scalar side is wrapped in a one-element array and the left
                    // elements come first. So [1, 2] + 3 gives [1, 2, 3] and 0 + [1] gives [0, 1].
                    // The result is a new array and the operand arrays are not changed.
                    if( leftValue instanceof Object[] || rightValue instanceof Object[] )
                    {
                        // array merge
                        if( !(rightValue instanceof Object[]) )
                            rightValue = new Object[]{rightValue};
                        else if( !(leftValue instanceof Object[]) )
                            leftValue = new Object[]{leftValue};
                        int leftLen = ((Object[])leftValue).length;
                        int rightLen = ((Object[])rightValue).length;
                        Object[] targetArray = new Object[leftLen + rightLen];
                        System.arraycopy( leftValue, 0, targetArray, 0, leftLen );
                        System.arraycopy( rightValue, 0, targetArray, leftLen, rightLen );
                        value = targetArray;
                        return targetArray;
                    }
                    // With no array involved, a String on either side makes + a concatenation
                    // through String.valueOf, so "a" + 1 gives "a1" and 1 + "a" gives "1a".
                    if( leftValue instanceof String || rightValue instanceof String )
                    {
                        String leftString = String.valueOf( leftValue );
                        String rightString = String.valueOf( rightValue );
                        return value =  leftString + rightString;
                    }

                    if( leftValue instanceof Number )
                    {
                        // Number plus Number is handed to NumberOps; the other right-hand classes
                        // are checked below.
                        if( rightValue instanceof Number )
                            return NumberOps.of((Number)leftValue).add((Number)rightValue);
                        if( rightValue instanceof Time )
                        {
                            // Number plus Time adds whole seconds to the time of day and wraps
                            // past midnight as in subtraction, so 20 + 23:59:50 gives 00:00:10.
                            int seconds = ((Number)leftValue).intValue();
                            Calendar cal = CalendarUtil.getCalendar( context.getLocale() );
                            cal.setTime( (Date)rightValue );
                            cal.add( Calendar.SECOND, seconds );
                            return new Time( cal.get( Calendar.HOUR_OF_DAY ), cal.get( Calendar.MINUTE ), cal.get( Calendar.SECOND ) );
                        }
                        // java.sql.Date is tested before the general Date branch so that the
                        // result keeps the java.sql.Date class. Only the integer part of the
                        // number is added, through FunctionNode.dateAdd with the unit "d".
                        if( rightValue instanceof java.sql.Date )
                        {
                            Integer dataPart = new Integer( ((Number)leftValue).intValue() );
                            java.sql.Date date = new java.sql.Date( FunctionNode.dateAdd( "d", dataPart, rightValue ).getTime() );
                            return value =  date;
                        }
                        if( rightValue instanceof Date )
                        {
                            return value =  FunctionNode.dateAdd( "d", new Integer( ((Number)leftValue).intValue() ), rightValue );
                        }
                    }
                    else if( leftValue instanceof Time )
                    {
                        // Time plus Number adds whole seconds, the fraction dropped by intValue,
                        // and keeps only the time of day.
                        if( rightValue instanceof Number )
                        {
                            int seconds = ((Number)rightValue).intValue();
                            Calendar cal = CalendarUtil.getCalendar( context.getLocale() );
                            cal.setTime( (Date)leftValue );
                            cal.add( Calendar.SECOND, seconds );
                            return new Time( cal.get( Calendar.HOUR_OF_DAY ), cal.get( Calendar.MINUTE ), cal.get( Calendar.SECOND ) );
                        }
                        if( rightValue instanceof Time )
                        {
                            throw FormulaException.create( ErrorCode.RightValueReq, getPosition(), "add", "TIME", "NUMBER " + Msg.getMsg( "or" ) + " DATE" );
                        }
                        // Time plus java.sql.Date reads hour, minute and second from the time and
                        // adds them to the date, giving a Timestamp; 08:30:00 plus a date at
                        // midnight gives that date at 08:30.
                        if( rightValue instanceof java.sql.Date )
                        {
                            Calendar cal1 = CalendarUtil.getCalendar( context.getLocale() );
                            cal1.setTime( (Date)leftValue );
                            int hour = cal1.get( Calendar.HOUR_OF_DAY );
                            int min = cal1.get( Calendar.MINUTE );
                            int sec = cal1.get( Calendar.SECOND );

                            cal1.setTime( (Date)rightValue );
                            cal1.add( Calendar.HOUR, hour );
                            cal1.add( Calendar.MINUTE, min );
                            cal1.add( Calendar.SECOND, sec );
                            return new Timestamp( cal1.getTimeInMillis() );
                        }
                    }
                    else if( leftValue instanceof Date )
                    {
                        // Date plus Number adds fractional days through addDaysToDate and returns
                        // a Timestamp.
                        if( rightValue instanceof Number )
                        {
                            return value =
                                    addDaysToDate( (Number)rightValue, (Date)leftValue, context.getLocale() );
                        }
                        else if( rightValue instanceof Time )
                        {
                            // Date plus Time moves the date forward by the time's hours, minutes
                            // and seconds and gives a Timestamp, the mirror of the Time plus
                            // java.sql.Date case.
                            Calendar cal = CalendarUtil.getCalendar( context.getLocale() );
                            cal.setTime( (Date)rightValue );
                            int hour = cal.get( Calendar.HOUR_OF_DAY );
                            int min = cal.get( Calendar.MINUTE );
                            int sec = cal.get( Calendar.SECOND );

                            cal.setTime( (Date)leftValue );
                            cal.add( Calendar.HOUR, hour );
                            cal.add( Calendar.MINUTE, min );
                            cal.add( Calendar.SECOND, sec );
                            return new Timestamp( cal.getTimeInMillis() );
                        }
                        else if( rightValue instanceof Date )
                        {
                            throw FormulaException.create( ErrorCode.RightValueReq, getPosition(), "add", "DATE", "NUMBNER " + Msg.getMsg( "or" ) + " TIME" );
                        }
                    }
                    else if( leftValue instanceof java.sql.Date && rightValue instanceof Number )
                    {
                        Integer dataPart = new Integer( ((Number)rightValue).intValue() );
                        java.sql.Date date = new java.sql.Date( FunctionNode.dateAdd( "d", dataPart, leftValue ).getTime() );
                        return value =  date;
                    }
                    // Any remaining pair of classes is added as double values.
                    return value = new Double( ((Number)leftValue).doubleValue() + ((Number)rightValue).doubleValue() );
                }

            case 190: // MOD
                // MOD, integer division, division and multiplication follow one pattern. Null on
                // either side gives null, two Numbers go to the matching NumberOps method, and
                // anything else raises TypeAccepted naming the operation.
                if( rightValue == null || leftValue == null )
                    return null;

                if( (leftValue instanceof Number) && (rightValue instanceof Number) )
                    return value = NumberOps.of((Number)leftValue).mod((Number)rightValue);

                throw FormulaException.create( ErrorCode.TypeAccepted, getPosition(), "modulo", "NUMBER " + Msg.getMsg( "or" ) + " CURRENCY" );

            case 200: // DIVIDE_INTEGER
                if( rightValue == null || leftValue == null )
                    return null;

                if( (leftValue instanceof Number) && (rightValue instanceof Number) )
                    return value = NumberOps.of((Number)leftValue).divideInteger((Number)rightValue);

                throw FormulaException.create( ErrorCode.TypeAccepted, getPosition(), "divide integer", "NUMBER " + Msg.getMsg( "or" ) + " CURRENCY" );

            case 210: // division
                if( rightValue == null || leftValue == null )
                    return null;

                if( (leftValue instanceof Number) && (rightValue instanceof Number) )
                    return value = NumberOps.of((Number)leftValue).divide((Number)rightValue);

                throw FormulaException.create( ErrorCode.TypeAccepted, getPosition(), "divide", "NUMBER " + Msg.getMsg( "or" ) + " CURRENCY" );

            case 211: // multiplication
                if( rightValue == null || leftValue == null )
                    return null;
                if( (leftValue instanceof Number) && (rightValue instanceof Number) )
                    return value = NumberOps.of((Number)leftValue).multiply((Number)rightValue);

                throw FormulaException.create( ErrorCode.TypeAccepted, getPosition(), "multiply", "NUMBER " + Msg.getMsg( "or" ) + " CURRENCY" );

            case 212: // percent
                // The ratio is computed in double and set to two decimals with half-even rounding:
                // 1 % 8 gives 1 / 8 * 100 = 12.5, returned as the BigDecimal 12.50. A zero
                // denominator raises DivZero before the division.
                if( rightValue == null || leftValue == null )
                    return null;

                if( (leftValue instanceof Number) && (rightValue instanceof Number) )
                {
                    double num = ((Number)leftValue).doubleValue();
                    double denom = ((Number)rightValue).doubleValue();
                    if( denom == 0 )
                        throw FormulaException.create( ErrorCode.DivZero, getPosition(), "percentage" );

                    return value = new BigDecimal( num / denom * 100 ).setScale( 2, BigDecimal.ROUND_HALF_EVEN );
                }

                throw FormulaException.create( ErrorCode.TypeAccepted, getPosition(), "percentage", "NUMBER " + Msg.getMsg( "or" ) + " CURRENCY" );

            case 220: // unary plus
                // Unary plus returns the right value unchanged, whatever its class.
                if( rightValue instanceof String )
                    return value =  rightValue;
                return value =  rightValue;

            case 221: // unary minus
                // Unary minus accepts only numbers, and the error names the right operand.
                if( !(rightValue instanceof Number) )
                {
                    throw FormulaException.create( ErrorCode.FunctionTypeRequired, getPosition(), "- value", "NUMBER", rightOperand );
                }
                return value = NumberOps.of((Number)rightValue).negate();

            case 230: // $
                // $ converts a number through NumberOps.toCurrency and keeps null as null.
                return value = rightValue != null ? NumberOps.toCurrency( (Number)rightValue, true ) : null;

            case 240: // power
                if( rightValue == null || leftValue == null )
                    return null;

                // A currency value on either side is rejected. Otherwise both values are converted
                // to double, so 2 ^ 10 gives 1024.0 as a Double.
                if( NumberOps.isCurrency( leftValue ) || NumberOps.isCurrency( rightValue ) )
                    throw FormulaException.create( ErrorCode.FunctionTypeRequired, getPosition(), "pow", "NUMBER", rightValue.toString() );
                else
                {
                    double d1 = ((Number)leftValue).doubleValue();
                    double d2 = ((Number)rightValue).doubleValue();
                    return value = new Double( Math.pow( d1, d2 ) );
                }

            default:
                // Any other operator code evaluates to null.
                return null;
        }

    }

    /**
     * Adds a number of days (with fraction) to a date.
     *
     * @param rightValue number of days to add
     * @param leftValue date to use
     * @param locale the locale
     * @return the new Timestamp instance
     */
    private Timestamp addDaysToDate( final Number rightValue, final Date leftValue, final Locale locale )
    {
        // Whole days are added with Calendar.DATE, and the fraction is spread over hours, minutes
        // and seconds, cut to whole seconds. Example: 1.5 gives days = 1 and time = 0.5 * 86400 =
        // 43200, so h = 12, m = 0 and s = 0; -1.5 gives days = -1, time = -43200 and h = -12. The
        // result is always a Timestamp, even for whole days.
        int days = rightValue.intValue();
        double d = rightValue.doubleValue();
        Calendar cal = CalendarUtil.getCalendar(locale);
        cal.setTime(leftValue);
        cal.add(Calendar.DATE, days);
        if( d != days )
        {
            int time = (int)( (d - days)*86400 );
            int h = time / 3600;
            int m = time / 60 - h * 60;
            cal.add(Calendar.HOUR, h);
            cal.add(Calendar.MINUTE, m);
            cal.add(Calendar.SECOND, time - h * 3600 - m * 60);
        }
        return new Timestamp( cal.getTimeInMillis() );
    }

    /**
     * Checks if value "contains" selector value, in the sense of the "in" operator.
     * <br>if selector is FormulaRange the value will be checked to be within the range
     * <br>if selector is a list, true is returned if the value occurs in that list.
     * <br>if selector is a String, the string search function decides.
     * <br>else the result is false.
     *
     * @param value value to check
     * @param selector the value to search
     * @param typeContext TypeContext is needed for compare function if array is used
     * @param locale the locale
     * @return Boolean true if contained, false otherwise.
     */
    public static Object containsValue( final Object value, final Object selector, TypeContext typeContext, final Locale locale )
    {
        // The selector's class picks the test. A String selector means a text search through
        // FunctionNode.instr, called with the selector first and the value second, where a
        // non-zero result counts as found. Any other selector, numbers included, gives FALSE
        // rather than an equality test.
        if( selector instanceof Object[] )
            return containsAny( value, (Object[])selector, typeContext, locale );
        else if( selector instanceof FormulaRange )
            return withinRange( value, (FormulaRange)selector, locale );
        else if( selector instanceof String )
            return ((Integer)FunctionNode.instr( selector, value )).intValue() != 0 ? Boolean.TRUE : Boolean.FALSE;
        return Boolean.FALSE;
    }

    /**
     * Checks if array contains search value.
     *
     * @param search search value
     * @param list value list
     * @param typeContext TypeContext is needed for compare function
     * @param locale the locale
     * @return Boolean.TRUE, if found. Boolean.FALSE otherwise.
     */
    private static Object containsAny( final Object search, final Object[] list, TypeContext typeContext, final Locale locale )
    {
        // Elements are checked in order and the first hit returns TRUE. A FormulaRange element is
        // tested with withinRange; any other element must give compareValues equal to 0. Example:
        // 7 against [1, 5 TO 9] fails on 1, then lies in the range, so TRUE. An empty list gives
        // FALSE.
        for( int i = 0; i<list.length; i++ )
        {
            if( list[i] instanceof FormulaRange )
            {
                Object token = withinRange( search, (FormulaRange)list[i], locale );
                if( token.equals( Boolean.TRUE ) )
                    return token;
            }
            else
            {
                if( typeContext.compareValues( search, list[i] ) == 0 )
                    return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Checks if search Value lies within the FormulaRange.
     *
     * @param search search fo lower/upper bound
     * @param range the range to search in
     * @param locale the locale
     * @return Boolean.TRUE when search is in range, else Boolean.FALSE
     */
    private static Object withinRange( final Object search, final FormulaRange range, final Locale locale )
    {
        // The bound classes choose a date, number or string comparison, and a null bound means no
        // limit on that side. The date branch is tried first whenever the low bound is null, so a
        // range with both bounds null gives TRUE there for any search value.
        Object high = range.getTo();
        if( range.getFrom() instanceof Date || range.getFrom() == null )
        {
            Object low = range.getFrom();
            if( high instanceof Date || high == null )
            {
                boolean lowresult;
                // An included low bound, or a low bound whose class is not exactly Date or
                // java.sql.Date (a Timestamp, say), is compared in milliseconds. An excluded plain
                // date bound is moved to the next day, its hour, minute, second and millisecond
                // fields are set to 0, one millisecond is taken off, and the search must lie
                // strictly after that instant.
                if( low == null )
                    lowresult = true;
                else if( range.isLowLimitIncluded() )
                    lowresult = ((Date)low).getTime() <= ((Date)search).getTime();
                else
                    if( low.getClass() == Date.class || low.getClass() == java.sql.Date.class )
                    {
                        Calendar cal = CalendarUtil.getCalendar( locale );
                        cal.setTime( (Date)low );
                        cal.add( Calendar.DAY_OF_MONTH, 1 );
                        cal.set( Calendar.HOUR, 0 );
                        cal.set( Calendar.MINUTE, 0 );
                        cal.set( Calendar.SECOND, 0 );
                        cal.set( Calendar.MILLISECOND, 0 );
                        cal.add( Calendar.MILLISECOND, -1 );
                        lowresult = cal.getTime().before( (Date)search );
                    }
                    else
                        lowresult = ((Date)low).getTime() < ((Date)search).getTime();

                boolean highresult;
                // An included high bound of exactly Date or java.sql.Date is pushed one day on,
                // and the search must lie before it, so a bound at midnight admits any time on
                // that day. Other included bounds compare milliseconds with >=, and an excluded
                // bound needs the search strictly earlier.
                if( high == null )
                    highresult = true;
                else if( range.isHighLimitIncluded() )
                {
                    if( high.getClass() == Date.class || high.getClass() == java.sql.Date.class )
                    {
                        Calendar cal = CalendarUtil.getCalendar( locale );
                        cal.setTime( (Date)high );
                        cal.add( Calendar.DAY_OF_MONTH, 1 );
                        highresult = cal.getTime().after( (Date)search );
                    }
                    else
                        highresult = ((Date)high).getTime() >= ((Date)search).getTime();
                }
                else
                    highresult = ((Date)high).getTime() > ((Date)search).getTime();
                return lowresult && highresult ? Boolean.TRUE : Boolean.FALSE;
            }
            else if( range.getFrom() != null )
                return Boolean.FALSE;
        }

        // Reached when the low bound is neither a Date nor null, or when it is null and the high
        // bound is not a Date; a Date low bound with a non-date high bound has already returned
        // FALSE. Numeric ranges need a Number search and compare as doubles. Example: 5 in 1 _TO 5
        // is 5 > 1 and 5 <= 5, so TRUE.
        if( ((range.getFrom() instanceof Number || range.getFrom() == null) && search instanceof Number) )
        {
            if( !(high instanceof Number || high == null) )
                return Boolean.FALSE;

            boolean lowresult;
            if( range.getFrom() == null )
                lowresult = true;
            else if( range.isLowLimitIncluded() )
                lowresult = ((Number)search).doubleValue() >= ((Number)range.getFrom()).doubleValue();
            else
                lowresult = ((Number)search).doubleValue() > ((Number)range.getFrom()).doubleValue();

            boolean highresult;
            if( high == null )
                highresult = true;
            else if( range.isHighLimitIncluded() )
                highresult = ((Number)search).doubleValue() <= ((Number)high).doubleValue();
            else
                highresult = ((Number)search).doubleValue() < ((Number)high).doubleValue();
            return lowresult && highresult ? Boolean.TRUE : Boolean.FALSE;
        }

        // String ranges compare with a Collator for the default locale at TERTIARY strength, so
        // case and accent differences count; "b" lies within "a" TO "c". A missing bound on either
        // side passes.
        if( ((range.getFrom() instanceof String || range.getFrom() == null) && (high instanceof String || high == null) && search instanceof String) )
        {
            Collator c = Collator.getInstance();
            c.setStrength( Collator.TERTIARY );

            boolean lowresult;
            if( range.getFrom() == null )
                lowresult = true;
            else
            {
                int r = c.compare( (String)search, (String)range.getFrom() );
                if( range.isLowLimitIncluded() )
                    lowresult = r >= 0;
                else
                    lowresult = r > 0;
            }
            boolean highresult;
            if( high == null )
                highresult = true;
            else
            {
                int r = c.compare( (String)search, (String)high );
                if( range.isHighLimitIncluded() )
                    highresult = r <= 0;
                else
                    highresult = r < 0;
            }
            return lowresult && highresult ? Boolean.TRUE : Boolean.FALSE;
        }
        // Any mix that fits none of the three branches, such as a String searched in a numeric
        // range, gives FALSE.
        return Boolean.FALSE;
    }

    /**
     * Extracts a part of a string or an array.
     * <br> for a string the characters at the selected 1-based positions are returned;
     * a negative position counts from the end of the string.
     * <br> for an array a single element or, for a range, a new array of the selected elements is returned.
     *
     * @param selector the selector value (a number or a range)
     * @param source selected value
     * @param context eval context
     * @return the selected part or null
     * @throws FormulaException if parameters are not valid
     */
    private Object subscript( final Object selector, final Object source, final EvalContext context ) throws FormulaException
    {
        // The selector is the operation's left value and the source its right value; a null on
        // either side gives null.
        if( selector == null || source == null )
            return null;

        if( source instanceof String )
        {
            final String stringValue = (String)source;
            int len = stringValue.length();

            // For a string and a range, a missing low bound reads as 0, which the zero test below
            // turns into "", and a missing high bound reads as the length. Two negative bounds
            // given high to low are swapped, so -1 to -3 reads as -3 to -1.
            if( selector instanceof FormulaRange )
            {
                int start = ((FormulaRange)selector).getFrom() == null ? 0 : ((Number)((FormulaRange)selector).getFrom()).intValue();
                int end = ((FormulaRange)selector).getTo() == null ? len : ((Number)((FormulaRange)selector).getTo()).intValue();
                if( start < 0 && end < 0 && start > end )
                {
                    int temp = start;
                    start = end;
                    end = temp;
                }
                // Zero bounds, bounds beyond the length, or a start after the end give an empty
                // string instead of an error; bounds 2 to 9 on "Hello" give "".
                if( start > end || start == 0 || end == 0 || Math.abs( start ) > len || Math.abs( end ) > len )
                {
                    return "";
                }
                // A positive start reads count = end - start + 1 characters through
                // FunctionNode.mid from the 1-based start, so 2 to 4 on "Hello" asks mid for 3
                // characters from position 2. Otherwise the bounds count from the end with
                // substring: -3 to -1 on "Hello" is substring(2, 5), "llo".
                if( start > 0 )
                {
                    // Formula indexing (start from 1)
                    int from = start;
                    int count = end - start + 1;
                    return FunctionNode.mid( source, new Integer( from ), new Integer( count ), getPosition() );
                }
                else
                    return stringValue.substring( len + start, len + end + 1 );
            }
            else if( selector instanceof Number )
            {
                // A single index reads one character: 2 on "Hello" asks mid for 1 character at
                // position 2, and -1 is substring(4, 5), "o". Index 0, or an index beyond the
                // length in either direction, gives "".
                int index = ((Number)selector).intValue();
                if( index==0 || Math.abs( index ) > len)
                    return "";
                if( index > 0 )
                {
                    // Formula indexing (start from 1)
                    int from = index;
                    return FunctionNode.mid( source, new Integer( from ), new Integer( 1 ), getPosition() );
                }
                else
                    return stringValue.substring( len + index, len + index + 1 );
            }
        }
        // Array indexes are 1-based and do not count from the end: index 2 on [a, b, c] gives b,
        // while 0, a negative index or one past the end gives null.
        if( source instanceof Object[] )
        {
            // only one index required an integer
            if( selector instanceof Number )
            {
                int index = ((Number)selector).intValue();
                int len = ((Object[])source).length;
                if( index >= 1 && index <= len )
                {
                    return ((Object[])source)[index - 1];
                }
                else
                    return null;
            }
            // when we have range, resulting array can only be an array of objects
            // so we make a type independent copy of the old array
            if( selector instanceof FormulaRange )
            {
                // A range copies the elements from start to end inclusive into a new Object array,
                // so 2 to 3 on [a, b, c] gives [b, c]. A missing low bound reads as 0 and gives
                // null, a missing high bound means the last element, and bounds outside 1..length
                // or in reverse order give null.
                int start = ((FormulaRange)selector).getFrom() == null ? 0 : ((Number)((FormulaRange)selector).getFrom()).intValue();
                int len = ((Object[])source).length;

                if( start < 1 || start > len )
                    return null;

                int end = ((FormulaRange)selector).getTo() == null ? len : ((Number)((FormulaRange)selector).getTo()).intValue();
                if( end < 1 || end > len )
                    return null;

                if( start > end )
                    return null;

                ArrayList target = new ArrayList( end - start + 1 );
                for( int i = start - 1; i<end; i++ )
                    target.add( ((Object[])source)[i] );
                return target.toArray();
            }
        }

        // Any other pairing, such as a number selector on a number, gives null.
        return null;
    }

    @Override
    public int getValueType(final EvalContext context) throws ReportException
    {
        int leftValueType = -1;
        int rightValueType;

        // The operand types are computed once and cached, and later calls from eval and toSql
        // reuse them. Unary operators leave the left type at -1, so their cache also counts as
        // filled.
        if( leftType != Integer.MIN_VALUE && rightType != Integer.MIN_VALUE )
        {
            leftValueType = leftType;
            rightValueType = rightType;
        }
        else
        {
            // These codes (NOT, unary plus and minus, the one-sided ranges and $) need only a
            // right operand. Every other operator needs both operands, and a missing one raises
            // MissingOperandLR naming that side.
            if( operator != 124 && operator != 220 && operator != 221 && operator != 174 && operator != 175 && operator != 176 && operator != 177 && operator != 230 )
            {
                if( leftOperand == null )
                    throw FormulaException.create( ErrorCode.MissingOperandLR, getPosition(), AstErrors.operandName( 1, true ) );
                leftValueType = leftOperand.getValueType(context);
                if( rightOperand == null )
                    throw FormulaException.create( ErrorCode.MissingOperandLR, getPosition(), AstErrors.operandName( 2, true ) );
                rightValueType = rightOperand.getValueType(context);
            }
            else
            {
                if( rightOperand == null )
                    throw FormulaException.create( ErrorCode.MissingOperand, getPosition() );
                rightValueType = rightOperand.getValueType(context);
            }
            leftType = leftValueType;
            rightType = rightValueType;
        }

        switch( operator )
        {
            // OR and AND keep type 6 when both operands are type 6. Any other pair falls through
            // to the logical checks, where each side must be type 8 or one of 0, 1024 and 2048,
            // and the result is type 8.
            case 109: // OR
            case 112: // AND
                if( leftValueType == 6 && rightValueType == 6 )
                    return 6;
                // fall through
            case 114: // XOR
            case 115: // EQV
            case 116: // IMP
                if( leftValueType != 8 && leftValueType != 0 && leftValueType != 1024 && leftValueType != 2048 )
                    throw AstErrors.typeMismatch( 1, new int[]{ 8 }, leftValueType, AstErrors.positionOf( leftOperand, getPosition() ), this, TypeContext.Source.operation );
                if( rightValueType != 8 && rightValueType != 0 && rightValueType != 1024 && rightValueType != 2048 )
                    throw AstErrors.typeMismatch( 1, new int[]{ 8 }, rightValueType, AstErrors.positionOf( leftOperand, getPosition() ), this, TypeContext.Source.operation );
                return 8;

            // NOT checks only the right type, against the same accepted set as the logical
            // operators.
            case 124: // NOT
                if( rightValueType != 8 && rightValueType != 0 && rightValueType != 1024 && rightValueType != 2048 )
                    throw AstErrors.typeMismatch( 1, new int[]{ 8 }, leftValueType, AstErrors.positionOf( leftOperand, getPosition() ), this, TypeContext.Source.operation );
                return 8;

            case 132: // LIKE
                // LIKE, and STARTSWITH below, need a type 11 left operand and a type 11 or 267
                // right operand (267 being 256 + 11, the offset the array checks use), and return
                // type 8.
                if( leftValueType != 11 )
                    throw AstErrors.typeMismatch( 1, new int[]{ 11 }, leftValueType, AstErrors.positionOf( leftOperand, getPosition() ), this, TypeContext.Source.operation );
                if( rightValueType != 11 && rightValueType != 267 )
                    throw AstErrors.typeMismatch( 2, new int[]{ 11, 267 }, rightValueType, AstErrors.positionOf( rightOperand, getPosition() ), this, TypeContext.Source.operation );
                return 8;

            case 133: // STARTSWITH
                if( leftValueType != 11 )
                    throw AstErrors.typeMismatch( 1, new int[]{ 11 }, leftValueType, AstErrors.positionOf( leftOperand, getPosition() ), this, TypeContext.Source.operation );
                if( rightValueType != 11 && rightValueType != 267 )
                    throw AstErrors.typeMismatch( 2, new int[]{ 11 }, rightValueType, AstErrors.positionOf( rightOperand, getPosition() ), this, TypeContext.Source.operation );
                return 8;

            case 134: // SUBSCRIPT
                // The left type is the selector, 6 or 134, and the right type is the indexed
                // value. Indexing type 11 gives 11, a 134 selector keeps the right type, and a
                // type 6 index gives the element type, right minus 256: selector 6 on type 262
                // gives 6.
                if( leftValueType != 134 && leftValueType != 6 )
                    throw AstErrors.typeMismatch( 1, new int[]{ 6, 134 }, leftValueType, AstErrors.positionOf( leftOperand, getPosition() ), this, TypeContext.Source.operation );
                if( !ValueTypes.isArray( rightValueType ) && rightValueType != 11 )
                    throw AstErrors.typeMismatch( 2, new int[]{ 256, 11 }, rightValueType, AstErrors.positionOf( rightOperand, getPosition() ), this, TypeContext.Source.operation );
                if( rightValueType == 11 )
                    return 11;
                if( leftValueType == 134 )
                    return rightValueType;
                return rightValueType - 256;

            case 135: // IN
                // The left type must be a real type, not -1 or 0, and 1024 is allowed only against
                // 2048; anything else raises ValueRequired. The right type must be 11, an array, a
                // range or a range array.
                if( leftValueType != -1 && leftValueType != 0 && (leftValueType != 1024 || rightValueType == 2048) )
                {
                    if( rightValueType != 11 && !ValueTypes.isArray( rightValueType ) && !ValueTypes.isRange( rightValueType )
                            && !ValueTypes.isRangeArray( rightValueType ) )
                        throw AstErrors.typeMismatch( 2, new int[]{ 256, 128, 384, 11 }, rightValueType, AstErrors.positionOf( rightOperand, getPosition() ), this, TypeContext.Source.operation );
                    // The offset lets a left type 15 match right base types 9 (offset 6) or 10
                    // (offset 5), and a left type 9 match 15 (offset -6). Example: left 15 against
                    // right 265 gives 265 - 256 + 6 = 15, a match.
                    int offset = 0;
                    if( leftValueType == 15 )
                    {
                        if( rightValueType != 9 && rightValueType - 128 != 9 && rightValueType - 256 != 9 )
                        {
                            if( rightValueType == 10 || rightValueType - 128 == 10 || rightValueType - 256 == 10 )
                                offset = 5;
                        }
                        else
                            offset = 6;
                    }
                    if( leftValueType == 9 && (rightValueType == 15 || rightValueType == 271 || rightValueType == 143) )
                        offset = -6;
                    // Type 6 is also accepted against a list of type 7: left 6 with right 263
                    // gives 263 - 256 = 7, so the result is type 8.
                    if( leftValueType == 6 && rightValueType - 256 + offset == 7 )
                        return 8;
                    // The left type must equal the right type minus 256, 128 or 384, plus the
                    // offset, unless the right type is 11. On a mismatch the offsets are taken off
                    // the right type only to build the error message.
                    if( leftValueType != rightValueType - 256 + offset && leftValueType != rightValueType - 128 + offset
                            && leftValueType != rightValueType - 384 + offset && rightValueType != 11 )
                    {
                        if( rightValueType >= 384 )
                            rightValueType -= 384;
                        if( rightValueType >= 256 )
                            rightValueType -= 256;
                        if( rightValueType >= 128 )
                            rightValueType -= 128;
                        String msg = Msg.getMsg( "TypeMissmatchGeneric", ValueTypes.getValueTypeString( leftValueType ),
                                ValueTypes.getValueTypeString( rightValueType ) );
                        throw FormulaException.create( ErrorCode.TypeMissmatch, getPosition(), msg );
                    }
                    return 8;
                }
                throw FormulaException.create( ErrorCode.ValueRequired, getPosition() );

            case 141: // =
            case 142: // !=
                // In formulas of type 1, a type 11 operand compared with a type 8 operand is
                // treated as type 8, so the string side passes the check. toSql has a matching
                // rewrite for the = case.
                if( isFormulaTypeOne( context ) )
                {
                    if( leftValueType == 11 && rightValueType == 8 )
                        leftValueType = 8;
                    if( rightValueType == 11 && leftValueType == 8 )
                        rightValueType = 8;
                }
                // fall through
            case 143: // >
            case 144: // >=
            case 145: // <
            case 146: // <=
                // Both sides need a type other than -1 and 0. If either is 2048, the result is
                // 2048 for the ordering operators and 8 for = and !=. Otherwise = and != need
                // equal types modulo 128 (6 = 134 passes, since 134 % 128 = 6), ordering needs
                // identical types, and the pairs 6/7, 9/10, 9/15 and 10/15 pass in either order.
                if( leftValueType != -1 && leftValueType != 0 )
                {
                    if( rightValueType != -1 && rightValueType != 0 )
                    {
                        if( rightValueType != 2048 && leftValueType != 2048 )
                        {
                            if( rightValueType % 128 == leftValueType % 128 &&
                                    (operator == 141 || operator == 142 || rightValueType == leftValueType) ||
                                    isTypePair( leftValueType, rightValueType, 6, 7 ) ||
                                    isTypePair( leftValueType, rightValueType, 9, 10 ) ||
                                    isTypePair( leftValueType, rightValueType, 9, 15 ) ||
                                    isTypePair( leftValueType, rightValueType, 10, 15 ) )
                            {
                                return 8;
                            }
                            throw AstErrors.typeMismatch( 2, new int[]{leftValueType}, rightValueType, AstErrors.positionOf( rightOperand, getPosition() ), this, TypeContext.Source.operation );
                        }
                        return operator != 141 && operator != 142 ? 2048 : 8;
                    }
                    throw FormulaException.create( ErrorCode.ValueMissing, getPosition(), AstErrors.operandName( 2, true ) );
                }
                throw FormulaException.create( ErrorCode.ValueMissing, getPosition(), AstErrors.operandName( 1, true ) );

            // CONCAT always has type 11, and its operands are not checked.
            case 150: // CONCAT
                return 11;

            case 170: // TO
            case 171: // TO_
            case 172: // _TO
            case 173: // _TO_
                // Two-sided ranges take their type from the low bound as 128 + left type, so 6 TO
                // 6 gives 134. Neither bound may be 0, -1 or 1024, and the two types are not
                // compared with each other.
                if( leftValueType != 0 && leftValueType != -1 && leftValueType != 1024 )
                {
                    if( rightValueType != 0 && rightValueType != -1 && rightValueType != 1024 )
                        return 128 + leftValueType;
                    throw FormulaException.create( ErrorCode.ValueRequired, getPosition() );
                }
                throw FormulaException.create( ErrorCode.ValueRequired, getPosition() );

            case 174: // UP_FROM
            case 175: // UP_FROM_EXCL
            case 176: // UP_TO
            case 177: // UP_TO_EXCL
                // One-sided ranges have type 128 + right type, and they also reject 2048.
                if( rightValueType != 0 && rightValueType != -1 && rightValueType != 1024 && rightValueType != 2048 )
                    return 128 + rightValueType;
                throw FormulaException.create( ErrorCode.ValueRequired, getPosition() );

            case 181: // subtraction
                // Subtraction keys on the left type. Left 0, 1024 or 2048 gives the right type
                // when that is one of these three, and the left type otherwise. Types 6 and 7 mix
                // into 7. Two 9s, 9 with 15, two 10s and 15 with 15 or 9 give 6, while 6 or an
                // unset type on the right keeps the left type: 9 - 9 gives 6, 9 - 6 gives 9.
                switch( leftValueType )
                {
                    case 0:
                    case 1024:
                    case 2048:
                        if( rightValueType == 1024 )
                            return 1024;
                        if( rightValueType == 2048 )
                            return 2048;
                        if( rightValueType == 0 )
                            return 0;
                        return leftValueType;
                    case 6:
                        if( rightValueType == 6 )
                            return 6;
                        if( rightValueType == 7 )
                            return 7;
                        if( rightValueType == 0 || rightValueType == 1024 || rightValueType == 2048 )
                            return 6;
                        throw AstErrors.typeMismatch( 2, new int[]{ 6, 7 }, rightValueType, AstErrors.positionOf( rightOperand, getPosition() ), this, TypeContext.Source.operation );
                    case 7:
                        if( rightValueType != 6 && rightValueType != 7 )
                        {
                            if( rightValueType == 0 || rightValueType == 1024 || rightValueType == 2048 )
                                return 7;
                            throw AstErrors.typeMismatch( 2, new int[]{ 6, 7 }, rightValueType, AstErrors.positionOf( rightOperand, getPosition() ), this, TypeContext.Source.operation );
                        }
                        return 7;
                    case 9:
                        if( rightValueType != 9 && rightValueType != 15 )
                        {
                            if( rightValueType == 6 || rightValueType == 0 || rightValueType == 1024 || rightValueType == 2048 )
                                return 9;
                            throw AstErrors.typeMismatch( 2, new int[]{ 6, 9 }, rightValueType, AstErrors.positionOf( rightOperand, getPosition() ), this, TypeContext.Source.operation );
                        }
                        return 6;
                    case 10:
                        if( rightValueType == 10 )
                            return 6;
                        if( rightValueType == 6 || rightValueType == 0 || rightValueType == 1024 || rightValueType == 2048 )
                            return 10;
                        throw AstErrors.typeMismatch( 2, new int[]{ 6, 10 }, rightValueType, AstErrors.positionOf( rightOperand, getPosition() ), this, TypeContext.Source.operation );
                    case 15:
                        if( rightValueType != 15 && rightValueType != 9 )
                        {
                            if( rightValueType == 6 || rightValueType == 0 || rightValueType == 1024 || rightValueType == 2048 )
                                return 15;
                            throw AstErrors.typeMismatch( 2, new int[]{ 6, 15 }, rightValueType, AstErrors.positionOf( rightOperand, getPosition() ), this, TypeContext.Source.operation );
                        }
                        return 6;
                    default:
                        throw AstErrors.typeMismatch( 1, new int[]{ 6, 7, 9, 10, 15 }, leftValueType, AstErrors.positionOf( leftOperand, getPosition() ), this, TypeContext.Source.operation );
                }

            case 182: // addition
            {
                if( !ValueTypes.isArray( leftValueType ) && !ValueTypes.isArray( rightValueType ) )
                {
                    // Without arrays the result follows the table below: 6 + 9 gives 9, 9 + 10
                    // gives 15 and 10 + 11 gives 11. An unset left type (0, 1024 or 2048) takes
                    // the right type.
                    switch( leftValueType )
                    {
                        case 0:
                        case 1024:
                        case 2048:
                            return rightValueType;
                        case 6:
                            if( rightValueType == 6 )
                                return 6;
                            if( rightValueType == 7 )
                                return 7;
                            if( rightValueType == 10 )
                                return 10;
                            if( rightValueType == 9 )
                                return 9;
                            if( rightValueType == 15 )
                                return 15;
                            if( rightValueType == 0 || rightValueType == 1024 || rightValueType == 2048 )
                                return 6;
                            throw AstErrors.typeMismatch( 2, new int[]{ 6, 7, 9, 10, 15 }, rightValueType, AstErrors.positionOf( rightOperand, getPosition() ), this, TypeContext.Source.operation );
                        case 7:
                            if( rightValueType != 6 && rightValueType != 7 )
                            {
                                if( rightValueType == 0 || rightValueType == 1024 || rightValueType == 2048 )
                                    return 7;
                                throw AstErrors.typeMismatch( 2, new int[]{ 6, 7 }, rightValueType, AstErrors.positionOf( rightOperand, getPosition() ), this, TypeContext.Source.operation );
                            }
                            return 7;
                        // Type 9 plus 15 or 10 gives 15. Adding 0/1024/2048 keeps type 9.
                        case 9:
                            if( rightValueType != 9 && rightValueType != 6 )
                            {
                                if( rightValueType != 15 && rightValueType != 10 )
                                {
                                    if( rightValueType == 0 || rightValueType == 1024 || rightValueType == 2048 )
                                        return 9;
                                    throw AstErrors.typeMismatch( 2, new int[]{ 6, 9, 10, 15 }, rightValueType, AstErrors.positionOf( rightOperand, getPosition() ), this, TypeContext.Source.operation );
                                }
                                return 15;
                            }
                            return 9;
                        // Type 10 plus 10 or 6 stays 10, plus 9 or 15 gives 15, and plus 11 gives
                        // 11. An unset right type is rejected here, unlike for 6, 7 and 9.
                        case 10:
                            if( rightValueType != 10 && rightValueType != 6 )
                            {
                                if( rightValueType != 15 && rightValueType != 9 )
                                {
                                    if( rightValueType == 11 )
                                        return 11;
                                    throw AstErrors.typeMismatch( 2, new int[]{ 6, 11, 9, 10, 15 }, rightValueType, AstErrors.positionOf( rightOperand, getPosition() ), this, TypeContext.Source.operation );
                                }
                                return 15;
                            }
                            return 10;
                        // Type 11 accepts only 11 or an unset right type, so 11 + 6 is a type
                        // mismatch here even though eval would join the values as text.
                        case 11:
                            if( rightValueType == 11 || rightValueType == 0 || rightValueType == 1024 || rightValueType == 2048 )
                                return 11;
                            throw AstErrors.typeMismatch( 2, new int[]{ 11 }, rightValueType, AstErrors.positionOf( rightOperand, getPosition() ), this, TypeContext.Source.operation );
                        // Type 15 plus 15, 10, 9 or 6 stays 15, and plus 11 gives 11; an unset
                        // right type is rejected.
                        case 15:
                            if( rightValueType != 15 && rightValueType != 10 && rightValueType != 9 && rightValueType != 6 )
                            {
                                if( rightValueType == 11 )
                                    return 11;
                                throw AstErrors.typeMismatch( 2, new int[]{ 11, 9, 10, 15 }, rightValueType, AstErrors.positionOf( rightOperand, getPosition() ), this, TypeContext.Source.operation );
                            }
                            return 15;
                        default:
                            throw AstErrors.typeMismatch( 2, new int[]{ 6, 7, 11, 9, 10, 15 }, leftValueType, AstErrors.positionOf( rightOperand, getPosition() ), this, TypeContext.Source.operation );
                    }
                }
                // one operand is an array: keep the array type on the left
                if( ValueTypes.isArray( rightValueType ) )
                {
                    int temp = rightValueType;
                    rightValueType = leftValueType;
                    leftValueType = temp;
                }
                // After the swap the left side holds an array type. The scalar must equal the
                // element type (left minus 256, plus an offset that lets 15 join arrays of 9 or
                // 10) or the array type itself, which covers two arrays of one type. Example: 265
                // + 15 gives 265 - 256 + 6 = 15, a match, so the result is 265.
                int offset = 0;
                if( rightValueType == 15 )
                {
                    if( leftValueType - 256 == 9 )
                        offset = 6;
                    else if( leftValueType - 256 == 10 )
                        offset = 5;
                }
                // A type 6 value may join an array of type 7 (263), and the result keeps 263.
                if( rightValueType == 6 && leftValueType - 256 + offset == 7 )
                    return leftValueType;
                if( rightValueType != leftValueType - 256 + offset && rightValueType != leftValueType )
                {
                    if( leftValueType >= 384 )
                        leftValueType -= 384;
                    if( leftValueType >= 256 )
                        leftValueType -= 256;
                    if( leftValueType >= 128 )
                        leftValueType -= 128;
                    String msg = Msg.getMsg( "TypeMissmatchGeneric", ValueTypes.getValueTypeString( leftValueType ),
                            ValueTypes.getValueTypeString( rightValueType ) );
                    throw FormulaException.create( ErrorCode.TypeMissmatch, getPosition(), msg );
                }
                return leftValueType;
            }

            case 190: // MOD
            case 240: // power
                // 6 with 6 stays 6 and 7 with 6 stays 7. Every other pair goes through
                // resolveNumericType, which also rejects a type 7 exponent for power.
                if( rightValueType == 6 )
                {
                    if( leftValueType == 6 )
                        return 6;
                    if( leftValueType == 7 )
                        return 7;
                }
                return resolveNumericType( context, leftValueType, rightValueType );

            case 200: // DIVIDE_INTEGER
            case 210: // division
                // 7 divided by 7 or 6 gives 7, and 6 divided by 6 gives 6. 6 divided by 7 raises
                // RightValueReq, and other pairs use resolveNumericType.
                if( leftValueType == 7 && (rightValueType == 7 || rightValueType == 6) )
                    return 7;
                if( leftValueType == 6 )
                {
                    if( rightValueType == 7 )
                        throw FormulaException.create( ErrorCode.RightValueReq, getPosition(), "divide", "number", "number" );
                    if( rightValueType == 6 )
                        return 6;
                }
                return resolveNumericType( context, leftValueType, rightValueType );

            case 211: // multiplication
                // 7 times 7 is refused with CurrencyMultiply, and 7 with 6 gives 7. Without a 7, a
                // 6 on either side gives 6 whatever the other type. The remaining pairs go to
                // resolveNumericType.
                if( leftValueType == 7 && rightValueType == 7 )
                    throw FormulaException.create( ErrorCode.CurrencyMultiply, getPosition() );
                if( leftValueType != 7 && rightValueType != 7 )
                {
                    if( leftValueType == 6 || rightValueType == 6 )
                        return 6;
                }
                else if( leftValueType == 6 || rightValueType == 6 )
                    return 7;
                return resolveNumericType( context, leftValueType, rightValueType );

            case 212: // percent
                // 6 or 7 divided by 6 gives 6. Anything else goes to resolveNumericType, where 6 %
                // 7 also gives 6.
                if( rightValueType == 6 && (leftValueType == 6 || leftValueType == 7) )
                    return 6;
                return resolveNumericType( context, leftValueType, rightValueType );

            case 220: // unary plus
            case 221: // unary minus
                // Unary plus and minus keep an unset type (0, 1024 or 2048) and otherwise accept
                // only 6 or 7, which they return unchanged.
                if( rightValueType == 0 )
                    return 0;
                if( rightValueType == 1024 )
                    return 1024;
                if( rightValueType == 2048 )
                    return 2048;
                if( rightValueType != 6 && rightValueType != 7 )
                    throw AstErrors.typeMismatch( 2, new int[]{ 6, 7 }, rightValueType, AstErrors.positionOf( rightOperand, getPosition() ), this, TypeContext.Source.operation );
                if( rightValueType == 6 )
                    return 6;
                return 7;

            case 230: // $
                // $ turns a type 6 or 7 operand into type 7.
                if( rightValueType != 6 && rightValueType != 7 )
                    throw AstErrors.typeMismatch( 2, new int[]{ 6, 7 }, rightValueType, AstErrors.positionOf( rightOperand, getPosition() ), this, TypeContext.Source.operation );
                return 7;

            default:
                // Unknown codes get type -1 rather than an error.
                return -1;
        }
    }

    /**
     * Resolves the result type of a numeric operation from the operand types.
     * If one operand type is unset the other one is returned, otherwise both operands must be
     * number or currency types.
     */
    private int resolveNumericType( final EvalContext context, int leftValueType, int rightValueType ) throws ReportException
    {
        // Two equal unset types (0, 1024 or 2048) keep that type, and a 0 or 1024 on one side
        // gives the other side's type, so (0, 7) gives 7. A lone 2048 must pass the 6-or-7 test
        // like any other type. Beyond that both sides must be 6 or 7, power rejects a type 7
        // exponent, and the result is 6.
        if( leftValueType == 0 && rightValueType == 0 )
            return 0;
        if( leftValueType == 1024 && rightValueType == 1024 )
            return 1024;
        if( leftValueType == 2048 && rightValueType == 2048 )
            return 2048;

        if( leftValueType == 0 || leftValueType == 1024 )
            return rightValueType;
        if( rightValueType == 0 || rightValueType == 1024 )
            return leftValueType;

        if( leftValueType != 6 && leftValueType != 7 )
            throw AstErrors.typeMismatch( 1, new int[]{ 6, 7 },
                leftValueType, AstErrors.positionOf( leftOperand, getPosition() ), this, TypeContext.Source.operation );
        if( rightValueType != 6 && rightValueType != 7 )
            throw AstErrors.typeMismatch( 2, new int[]{ 6, 7 },
                rightValueType, AstErrors.positionOf( rightOperand, getPosition() ), this, TypeContext.Source.operation );
        if( operator == 240 && rightValueType == 7 )
            throw FormulaException.create( ErrorCode.FunctionTypeRequired, getPosition(), "pow", "NUMBER", ValueTypes.getValueTypeString( rightValueType ) );
        return 6;
    }

    /**
     * Check to see if one of the valueTypes is type1 and the other is type2
     * @param leftValueType
     * @param rightValueType
     * @param type1
     * @param type2
     * @return boolean
     */
    private boolean isTypePair( int leftValueType, int rightValueType, final int type1, final int type2 )
    {
        return (leftValueType == type1 && rightValueType == type2) || (rightValueType == type1 && leftValueType == type2);
    }

    @Override
    public void checkContext( final EvalContext context, final int requiredContext ) throws ReportException
    {
        // Each operand that is present checks the required context itself; this node adds no rule
        // of its own.
        if( leftOperand != null )
            leftOperand.checkContext( context, requiredContext );
        if( rightOperand != null )
            rightOperand.checkContext( context, requiredContext );
    }

    @Override
    public int getEvaluateTime( final EvalContext context ) throws ReportException
    {
        int evaltime1 = 0;
        int evaltime2 = 0;

        // The node's time is the larger of its operands' times, with 0 for a missing operand. A
        // left time of 2 is returned at once without asking the right operand.
        if( leftOperand != null )
            evaltime1 = leftOperand.getEvaluateTime( context );
        if( evaltime1 == 2 )
            return evaltime1;
        if( rightOperand != null )
            evaltime2 = rightOperand.getEvaluateTime( context );
        return evaltime1 > evaltime2 ? evaltime1 : evaltime2;
    }

    @Override
    public String toString()
    {
        // Operators without a left operand print in prefix form, e.g. "(- x)" for unary minus and
        // "( x)" for unary plus, whose name is empty. All others print "(left op right)" using
        // each operand's own toString.
        switch( operator )
        {
            case 124:
            case 174:
            case 175:
            case 176:
            case 177:
            case 220:
            case 221:
                return "(" + getOperatorName() + " " + rightOperand + ")";
            default:
                return "(" + leftOperand + " " + getOperatorName() + " " + rightOperand + ")";
        }
    }

    /**
     * Return operator name.
     * @return name (e.g "-" for unary minus)
     */
    public String getOperatorName()
    {
        // Unknown codes print as OP(code), e.g. OP(999).
        switch( operator )
        {
            case 109:
                return "OR";
            case 112:
                return "AND";
            case 114:
                return "XOR";
            case 115:
                return "EQV";
            case 116:
                return "IMP";
            case 124:
                return "NOT";
            case 132:
                return "LIKE";
            case 133:
                return "STARTSWITH";
            case 134:
                return "SUBSCRIPT";
            case 135:
                return "IN";
            case 141:
                return "=";
            case 142:
                return "!=";
            case 143:
                return ">";
            case 144:
                return ">=";
            case 145:
                return "<";
            case 146:
                return "<=";
            case 150:
                return "CONCAT";
            case 162:
                return "LITERAL";
            case 170:
                return "TO";
            case 171:
                return "TO_";
            case 172:
                return "_TO";
            case 173:
                return "_TO_";
            case 174:
                return "UP_FROM";
            case 175:
                return "UP_FROM_EXCL";
            case 176:
                return "UP_TO";
            case 177:
                return "UP_TO_EXCL";
            case 181:
                return "-";
            case 182:
                return "+";
            case 190:
                return "MOD";
            case 200:
                return "DIVIDE_INTEGER";
            case 210:
                return "/";
            case 211:
                return "*";
            case 212:
                return "%";
            case 220:
                return "";
            case 221:
                return "-";
            case 230:
                return "$";
            case 240:
                return "^";
            default:
                return "OP(" + operator + ")";
        }
    }

    @Override
    public String toSql( final EvalContext context, final SqlSyntax syntax, final boolean forMaxMin, final boolean onTop ) throws ReportException
    {
        // Without a right operand no SQL is built and null is returned. The default branch below
        // also returns null when a binary operator has no left operand.
        if( rightOperand == null )
            return null;

        // if this is a string subscript, try to rewrite the formula to a function call that the SQL can handle
        if (operator == 134 && isStringSubscript(context)) {
            // isStringSubscript must run first: it calls getValueType, which fills leftType, and
            // buildRangeComparison reads leftType to tell a range selector from a single index. A
            // null result falls back to the general SQL below.
            Evaluable rangeFormula = buildRangeComparison();
            if (rangeFormula != null) {
                return rangeFormula.toSql(context, syntax, forMaxMin, onTop);
            }
        }

        String leftString = "";
        String rightString;
        switch( operator )
        {
            // $ and unary plus write only the right operand's SQL, and their OPERATOR_SYMBOLS
            // entry is empty, so the result is "(x)".
            case 230:
            case 220:
                // unary plus has no left side
                rightString = rightOperand.toSql( context, syntax, forMaxMin, false );
                break;
            // Unary minus is written as a subtraction from zero: with a right operand written as
            // x, the final SQL is "(0-x)", because the symbol for 221 is "-" without spaces.
            case 221:
                // syntax independent. use 0 - 54 to get negative 54
                leftString = "0";
                rightString = rightOperand.toSql( context, syntax, forMaxMin, false );
                break;
            // NOT, OR and AND write their operands with the onTop flag set to true, while every
            // other operator passes false; NOT has no left side.
            case 124:
            case 109:
            case 112:
                if( operator != 124 )
                {
                    leftString = leftOperand.toSql( context, syntax, forMaxMin, true );
                }
                rightString = rightOperand.toSql( context, syntax, forMaxMin, true );
                break;
            default:
                // Any other binary operator without a left operand yields no SQL.
                if( leftOperand == null )
                    return null;
                leftString = leftOperand.toSql( context, syntax, forMaxMin, false );
                rightString = rightOperand.toSql( context, syntax, forMaxMin, false );
                break;
        }

        // The symbol may be null. That matters only when no case below returns and the final
        // concatenation or the unsupported-operator check is reached.
        String opstring = OPERATOR_SYMBOLS.get( operator );

        switch( operator )
        {
            case 124: // NOT
                return "(" + "NOT ( " + rightString + " )" + ")";

            case 132: // LIKE
                // unfortunately Java and sql are different here,
                // in sql % is used instead of *.
                rightString = rightString.replace( '*', '%' );
                // Each '?' becomes the SQL single-character wildcard '_' unless it directly
                // follows '{', so "{?" stays as it is; 'A*?' becomes 'A%_'.
                for( int i = 0; rightString.indexOf( "?", i ) != -1; i++ )
                {
                    i = rightString.indexOf( "?", i );
                    if( i == 0 || rightString.charAt( i - 1 ) != '{' )
                        rightString = rightString.substring( 0, i ) + '_' + rightString.substring( i + 1 );
                }
                // For MySQL each backslash in the pattern is replaced by four. The Java source
                // doubles each backslash once for the string literal and once for the regex
                // replacement.
                if( syntax instanceof DatabaseMysql )
                    rightString = rightString.replaceAll( "\\\\", "\\\\\\\\\\\\\\\\" );
                break;

            case 133: // STARTSWITH
                {
                    // A literal right operand of kind 2300, or whose type has the 256 bit set, is
                    // taken as a list and becomes name LIKE v1% OR name LIKE v2% and so on; its
                    // value is cast to Object[].
                    LiteralNode l = null;
                    if( rightOperand instanceof LiteralNode )
                        l = (LiteralNode)rightOperand;
                    if( l != null && (l.kind == 2300 ||
                            (l.getValueType( context ) & 0x100) == 256) )
                        return buildLikeListSql(leftString, (Object[])l.value, context, syntax );

                    // Otherwise the right SQL becomes a prefix pattern: '*' becomes '%', the last
                    // character (taken as the closing quote) is dropped, and %' is added, so 'Ab'
                    // becomes 'Ab%'.
                    rightString = rightString.replace( '*', '%' );
                    rightString = rightString.substring( 0, rightString.length() - 1 );
                    rightString += "%'";
                    break;
                }
            case 135: // IN
                // A right operand that refers to a prompt field whose value type has the 256 bit
                // set is evaluated now, and its values are written as an IN list. If the value is
                // not an Object[], the ClassCastException is caught, logged in debug mode, and the
                // other rewrites are tried.
                try
                {
                    if( rightOperand instanceof FieldReference
                            && ((FieldReference)rightOperand).getField2() instanceof PromptField
                            && (((Field)((FieldReference)rightOperand).getField2()).getValueType() & 0x100) == 256 )
                        return buildInListSql( leftString, (Object[])((FieldReference)rightOperand).eval( context ), context, syntax, forMaxMin );
                }
                catch( ClassCastException e )
                {
                    // right operand is casted to (Object[]). This is not possible in general for an "In" Formula.
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "right operand in toSQL for 'in' keyword is not an array -> classCast problem." );
                    }
                }

                // A literal list (kind 2300, or the 256 bit in its type) also becomes an IN list.
                // A literal FormulaRange becomes bound comparisons joined by AND.
                if( rightOperand instanceof LiteralNode )
                {
                    LiteralNode l = (LiteralNode)rightOperand;
                    if( l.kind == 2300 || (l.getValueType( context ) & 0x100) == 256 )
                        return buildInListSql( leftString, (Object[])l.value, context, syntax, forMaxMin );
                    if( l.value instanceof FormulaRange )
                    {
                        // rewrite as AND-ed comparisons
                        FormulaRange range = (FormulaRange)l.value;
                        String rangeQuery = null;
                        if( range.getFrom() != null )
                        {
                            int op;
                            Object val = range.getFrom();
                            // An excluded bound of exactly class Date or java.sql.Date becomes >=
                            // the next day, 86400000 ms later, while any other excluded bound uses
                            // >. Each bound is written by a temporary comparison Operation, so the
                            // usual comparison SQL applies.
                            if( range.isLowLimitIncluded() )
                                op = 144;
                            else
                            {
                                // an excluded date bound becomes an included bound on the following day
                                if( val.getClass() == Date.class || val.getClass() == java.sql.Date.class )
                                {
                                    java.sql.Date dateval = new java.sql.Date( ((Date)val).getTime() + (24 * 60 * 60 * 1000) );
                                    val = dateval;
                                    op = 144;
                                }
                                else
                                    op = 143;
                            }
                            Operation op2 = new Operation( op, leftOperand, new LiteralNode( val,
                                    range.getValueType( context ), getPosition() ), getPosition() );
                            rangeQuery = op2.toSql( context, syntax, forMaxMin, onTop );
                        }
                        if( range.getTo() != null )
                        {
                            rangeQuery = (rangeQuery != null ? rangeQuery + " AND " : "");
                            int op;
                            Object val = range.getTo();
                            // An included date bound becomes < the following day, while other
                            // included bounds use <= and excluded ones use <. Example: x IN 1 TO 5
                            // gives "(X >= 1) AND (X <= 5)" if the literals are written as 1 and
                            // 5.
                            if( range.isHighLimitIncluded() )
                            {
                                if( val.getClass() == Date.class || val.getClass() == java.sql.Date.class )
                                {
                                    java.sql.Date dateval = new java.sql.Date( ((Date)val).getTime() + (24 * 60 * 60 * 1000) );
                                    val = dateval;
                                    op = 145;
                                }
                                else
                                    op = 146;
                            }
                            else
                                op = 145;

                            Operation op2 = new Operation( op, leftOperand, new LiteralNode( val,
                                    range.getValueType( context ), getPosition() ), getPosition() );
                            rangeQuery += op2.toSql( context, syntax, forMaxMin, onTop );
                        }
                        // With both bounds null nothing is appended and null is returned.
                        return rangeQuery;
                    }
                }
                else if( rightOperand instanceof Operation )
                {
                    // the right side is a range operation, compare against its bounds
                    Operation rangeOperation = (Operation)rightOperand;
                    // Range operators map to comparisons: an included low bound to >=, an excluded
                    // one to >, an included high bound to <=, and an excluded one to <. The
                    // one-sided ranges take their single bound from the right operand.
                    // buildOperandSql also shifts date bounds by a day.
                    String lowSql = "";
                    String highSql = "";
                    switch( rangeOperation.operator )
                    {
                        case 170:
                            lowSql = buildOperandSql( rangeOperation.leftOperand, 144, context, syntax, forMaxMin, onTop );
                            highSql = buildOperandSql( rangeOperation.rightOperand, 146, context, syntax, forMaxMin, onTop );
                            break;
                        case 171:
                            lowSql = buildOperandSql( rangeOperation.leftOperand, 144, context, syntax, forMaxMin, onTop );
                            highSql = buildOperandSql( rangeOperation.rightOperand, 145, context, syntax, forMaxMin, onTop );
                            break;
                        case 172:
                            lowSql = buildOperandSql( rangeOperation.leftOperand, 143, context, syntax, forMaxMin, onTop );
                            highSql = buildOperandSql( rangeOperation.rightOperand, 146, context, syntax, forMaxMin, onTop );
                            break;
                        case 173:
                            lowSql = buildOperandSql( rangeOperation.leftOperand, 143, context, syntax, forMaxMin, onTop );
                            highSql = buildOperandSql( rangeOperation.rightOperand, 145, context, syntax, forMaxMin, onTop );
                            break;
                        case 174:
                            lowSql = buildOperandSql( rangeOperation.rightOperand, 144, context, syntax, forMaxMin, onTop );
                            break;
                        case 175:
                            lowSql = buildOperandSql( rangeOperation.rightOperand, 143, context, syntax, forMaxMin, onTop );
                            break;
                        case 176:
                            highSql = buildOperandSql( rangeOperation.rightOperand, 146, context, syntax, forMaxMin, onTop );
                            break;
                        case 177:
                            highSql = buildOperandSql( rangeOperation.rightOperand, 145, context, syntax, forMaxMin, onTop );
                            break;
                        default:
                            break;
                    }
                    // The parts are joined as "(X >= A AND X <= B)", where X is this node's left
                    // SQL. A range operation whose code has no case leaves both parts empty and
                    // continues to the checks below.
                    String rangeQuery = "";
                    if( lowSql.length() > 0 )
                        rangeQuery = rangeQuery + leftString + lowSql;
                    if( highSql.length() > 0 )
                    {
                        if( rangeQuery.length() > 0 )
                            rangeQuery = rangeQuery + OPERATOR_SYMBOLS.get( 112 );
                        rangeQuery = rangeQuery + leftString + highSql;
                    }
                    if( rangeQuery.length() > 0 )
                        return "(" + rangeQuery + ")";
                }
                // The operand types are fetched here if no earlier getValueType call has cached
                // them.
                if( leftType == Integer.MIN_VALUE )
                    leftType = leftOperand.getValueType( context );
                if( rightType == Integer.MIN_VALUE )
                    rightType = rightOperand.getValueType( context );

                if( (leftType == 11) && (rightType == 11) )
                {
                    // rewrite as a string search function of (rightOperand, leftOperand) > 0
                    Evaluable instr = new FunctionNode( 1083, new Evaluable[]{ rightOperand, leftOperand }, getPosition() );
                    Evaluable zero = new LiteralNode( Long.valueOf( 0L ), 6, getPosition() );
                    Evaluable rewriteOp = new Operation( 143, instr, zero, getPosition() );
                    return rewriteOp.toSql( context, syntax, forMaxMin, onTop );
                }
                // Anything else leaves the switch and is written as "(left BETWEEN right)", the
                // symbol stored for 135.
                break;

            case 141: // =
                if( leftString != null && rightString != null )
                {
                    // TRUE and FALSE are the syntax's boolean literals. The checks below compare
                    // operand SQL with them by reference (==), not by content.
                    String TRUE = syntax.convertToBoolean( true );
                    String FALSE = syntax.convertToBoolean( false );

                    int left = leftOperand.getValueType( context );
                    int right = rightOperand.getValueType( context );
                    // With a type 8 left side, a comparison with a boolean literal is dropped. A
                    // field reference goes through convertToBoolean with a flag for FALSE, and any
                    // other expression becomes left or NOT (left).
                    if( left == 8 )
                    {
                        // check for equivalence, if equal remove equal part.
                        if( rightString == TRUE || rightString == FALSE )
                        {
                            if( leftOperand instanceof FieldReference )
                                return syntax.convertToBoolean( leftString, rightString == FALSE ); // FALSE => !flag value

                            return rightString == TRUE ? leftString : "NOT (" + leftString + ")";
                        }
                        // In type 1 formulas, a type 11 right side against a type 8 left side is
                        // accepted only when the syntax's TRUE literal reads "true" ignoring case
                        // and the right SQL equals the SQL string form of TRUE or FALSE; it is
                        // then replaced by the boolean literal. Otherwise a type mismatch is
                        // thrown.
                        if( isFormulaTypeOne( context ) && right == 11 )
                        {
                            boolean convToBooleanTrue = false;
                            if( "true".equalsIgnoreCase( TRUE ) )
                                if( rightString.equalsIgnoreCase( syntax.convertStringToSQLSyntax( TRUE, false ) ) )
                                {
                                    rightString = TRUE;
                                    convToBooleanTrue = true;
                                }
                                else if( rightString.equalsIgnoreCase( syntax.convertStringToSQLSyntax( FALSE, false ) ) )
                                {
                                    rightString = FALSE;
                                    convToBooleanTrue = true;
                                }
                            if( !convToBooleanTrue )
                                throw AstErrors.typeMismatch( 2, new int[]{ 8 }, right, AstErrors.positionOf( rightOperand, getPosition() ), this, TypeContext.Source.operation );
                        }
                    }
                    // The same two rewrites apply, mirrored, when the right side is type 8.
                    if( right == 8 )
                    {
                        // check for equivalence, if equal remove equal part.
                        if( leftString == TRUE || leftString == FALSE )
                        {
                            if( rightOperand instanceof FieldReference )
                                return syntax.convertToBoolean( rightString, leftString == FALSE ); // FALSE => !flag value
                            return leftString == TRUE ? rightString : "NOT (" + rightString + ")";
                        }
                        else
                        if( isFormulaTypeOne( context ) && left == 11 )
                        {
                            boolean convToBooleanTrue = false;
                            if( "true".equalsIgnoreCase( TRUE ) )
                                if( leftString.equalsIgnoreCase( syntax.convertStringToSQLSyntax( TRUE, false ) ) )
                                {
                                    leftString = TRUE;
                                    convToBooleanTrue = true;
                                }
                                else if( leftString.equalsIgnoreCase( syntax.convertStringToSQLSyntax( FALSE, false ) ) )
                                {
                                    leftString = FALSE;
                                    convToBooleanTrue = true;
                                }
                            if( !convToBooleanTrue )
                                throw AstErrors.typeMismatch( 2, new int[]{ 8 }, right, AstErrors.positionOf( rightOperand, getPosition() ), this, TypeContext.Source.operation );
                        }
                    }
                    // A right type with the 128 bit set and the 256 bit clear turns = into IN.
                    // This node's operator is changed to 135 and stays so, and toSql is called
                    // again.
                    if( leftOperand != null && (right & 0x80) > 0 && (right & 0x100) == 0 )
                    {
                        // rewrite as IN
                        operator = 135;
                        return toSql( context, syntax, forMaxMin, onTop );
                    }

                    // A prompt field on the right whose value type has the 256 bit set is
                    // evaluated and written as an IN list, as in the IN case.
                    if( rightOperand instanceof FieldReference && ((FieldReference)rightOperand).getField2() instanceof PromptField
                            && (((Field)((FieldReference)rightOperand).getField2()).getValueType() & 0x100) == 256 )

                        return buildInListSql( leftString, (Object[])((FieldReference)rightOperand).eval( context ), context, syntax, forMaxMin );
                }

                // Kind 2300 literals on either side also become IN lists, with the other side's
                // SQL as the tested name.
                if( rightOperand instanceof LiteralNode && ((LiteralNode)rightOperand).kind == 2300 )
                    return buildInListSql( leftString, (Object[])((LiteralNode)rightOperand).value, context, syntax, forMaxMin );

                if( leftOperand instanceof LiteralNode && ((LiteralNode)leftOperand).kind == 2300 )
                    return buildInListSql( rightString, (Object[])((LiteralNode)leftOperand).value, context, syntax, forMaxMin );

                break;

            case 142: // !=
                // create a "new operation with 'not' infront of (leftOperand = rightOperand)".
                return new Operation( 124, null, new Operation( 141, leftOperand, rightOperand, getPosition() ), getPosition() ).toSql( context, syntax, forMaxMin, onTop );
            case 150: // CONCAT
            // If neither operand has type 11, the operator takes the general "(left + right)"
            // form. Otherwise both operands are written again and joined with the database's
            // concatenation through sqlConcat.
            case 182: // addition
                // string operands are concatenated with the syntax of the database
                if( leftOperand.getValueType( context ) != 11 && rightOperand.getValueType( context ) != 11 )
                    break;
                return syntax.sqlConcat( leftOperand.toSql( context, syntax, forMaxMin, false ),
                        rightOperand.toSql( context, syntax, forMaxMin, false ) );
            case 170: // TO
                // TO is written as left AND right without brackets; the other range operators give
                // an empty string.
                return leftString + opstring + rightString;
            case 171:
            case 172:
            case 173:
            case 174:
            case 175:
            case 176:
            case 177:
                return "";
            case 190: // MOD
                //convert to mod operation supported by sql syntax of the DB.
                return "(" + syntax.convertModOperation(leftOperand.toSql( context, syntax, forMaxMin, false ), rightOperand.toSql( context, syntax, forMaxMin, false ))+")";
            // Percent is written as ((left*100.0)/right); the SQL has no two-decimal rounding
            // step, unlike eval.
            case 212: // percent
                return "((" + leftString + "*100.0)/" + rightString + ")";
            case 240: // power
                // Power uses the JDBC escape {fn POWER(a, b)}, which the driver translates.
                return "{fn POWER(" + leftString + ", " + rightString + ")}";
            default:
                break;
        }

        // Operators without a symbol, such as integer division (200), end here with
        // unsupportedOperator.
        if( opstring == null )
            throw AstErrors.unsupportedOperator( getPosition() );

        // General form: both operand SQLs joined by the operator symbol inside brackets, e.g. "(A
        // - B)".
        return "(" + leftString + opstring + rightString + ")";
    }

    /**
     * Build a function formula for subscript operations on strings, from the bounds of the left operand and the right operand.
     * @return new formula or null, if the bounds of the left operand are not usable
     */
    private Evaluable buildRangeComparison()
    {
        Evaluable leftFrom;
        Evaluable leftTo;
        // A range selector gives its two bounds only when it is a literal FormulaRange whose
        // bounds asEvaluable accepts; any other range expression returns null. A single index i on
        // a string s stands for both bounds, so the result is function 1086 with the arguments (i,
        // i, s).
        if( ValueTypes.isRange( leftType ) )
        {
            // left operand is already some kind of range
            if( leftOperand instanceof LiteralNode && ((LiteralNode)leftOperand).value instanceof FormulaRange )
            {
                FormulaRange range = (FormulaRange)((LiteralNode)leftOperand).value;
                leftFrom = asEvaluable( range.from );
                leftTo = asEvaluable( range.to );
            }
            else
            {
                return null;
            }
        }
        else
        {
            // left operand is a single value, so use it for both start and end
            leftFrom = leftOperand;
            leftTo = leftOperand;
        }

        if( leftFrom != null && leftTo != null )
        {
            return new FunctionNode( 1086, new Evaluable[]{ leftFrom, leftTo, rightOperand }, getPosition() );
        }
        else
        {
            return null;
        }
    }

    /**
     * Convert a range bound to an Evaluable. For numbers this creates a literal formula, Evaluables are returned as they are.
     * @param value the range bound
     * @return the same value as Evaluable, or null
     */
    private Evaluable asEvaluable( final Object value )
    {
        // Numbers become type 6 literals. Strings, dates and null bounds give null, which makes
        // buildRangeComparison return null.
        if( value instanceof Evaluable )
        {
            return (Evaluable)value;
        }
        else if( value instanceof Number )
        {
            return new LiteralNode( value, 6, getPosition() );
        }
        else
        {
            return null;
        }
    }

    /**
     * Check if this is a subscript operation like <code>a[1]</code> on strings.
     *
     * @param context currently evaluation context
     * @return true, if this operation evaluates to a string subscript, false otherwise.
     */
    private boolean isStringSubscript( final EvalContext context )
    {
        try
        {
            // Result type 11 with a non-array right type means a character is taken from a string.
            // A type error here is logged in debug mode and counts as not a string subscript, and
            // the call caches leftType and rightType as it goes.
            int valueType = getValueType( context );
            return operator == 134 && valueType == 11 && !ValueTypes.isArray( rightType );
        }
        catch( ReportException e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
            return false;
        }
    }

    @Override
    Expression copyNode()
    {
        // The copy shares the operand objects and takes over the cached types and the last value,
        // so it does not need to be typed again.
        Operation operation = new Operation(operator, leftOperand, rightOperand, getPosition());
        operation.leftType = leftType;
        operation.rightType = rightType;
        operation.value = value;
        return operation;
    }

    @Override
    Evaluable simplify( final EvalContext context ) throws ReportException
    {
        // optimize child nodes if necessary
        if( leftOperand != null )
            leftOperand = leftOperand.optimize( context );
        if( rightOperand != null )
            rightOperand = rightOperand.optimize( context );

        // The optimized operands have already replaced the old ones on this node, so the constant
        // tests below see folded children.
        try
        {
            // A missing operand counts as constant, so a unary operator on a literal folds too: -5
            // becomes a literal of the node's type holding eval's result.
            boolean leftConstant = leftOperand == null || leftOperand instanceof LiteralNode;
            boolean rightConstant = rightOperand == null || rightOperand instanceof LiteralNode;

            if( leftConstant && rightConstant )
            {
                // the Operation can be evaluated and replaced with the value
                Object result = eval( context );
                return new LiteralNode( result, getValueType( context ), getPosition() );
            }

            // check if the operands are constants or default values
            if( context.isStrictOptimize() )
            {
                // In strict mode, operands that are constants or default-value nodes turn the
                // whole node into a DefaultValueNode of its type.
                boolean leftDefault = leftOperand == null || leftOperand instanceof DefaultValueNode;
                boolean rightDefault = rightOperand == null || rightOperand instanceof DefaultValueNode;

                if( (leftConstant || leftDefault) && (rightConstant || rightDefault) )
                {
                    return new DefaultValueNode( getValueType( context ) );
                }
            }

            // some operations can be optimized in special cases
            switch( operator )
            {
                case 109: // OR
                {
                    // A literal TRUE on either side makes the whole OR TRUE, and a literal FALSE
                    // reduces it to the other operand. If the literal's value is null, equals
                    // throws, and the catch below keeps the node or, in strict mode, wraps and
                    // throws the error.
                    if( leftOperand instanceof LiteralNode )
                    {
                        Object left = leftOperand.eval( context );
                        if( left.equals( Boolean.TRUE ) )
                        {
                            return new LiteralNode( Boolean.TRUE, getValueType( context ), getPosition() );
                        }
                        if( left.equals( Boolean.FALSE ) )
                        {
                            return rightOperand;
                        }
                        if( rightOperand instanceof LiteralNode && left instanceof Integer )
                        {
                            Object right = rightOperand.eval( context );
                            if( right instanceof Integer )
                            {
                                int value = ((Integer)left).intValue() & ((Integer)right).intValue();
                                return new LiteralNode( new Integer( value ), getValueType( context ), getPosition() );
                            }
                        }
                        return this;
                    }
                    if( rightOperand instanceof LiteralNode )
                    {
                        Object right = rightOperand.eval( context );
                        if( right.equals( Boolean.TRUE ) )
                        {
                            return new LiteralNode( Boolean.TRUE, getValueType( context ), getPosition() );
                        }
                        if( right.equals( Boolean.FALSE ) )
                        {
                            return leftOperand;
                        }
                    }
                    return this;
                }
                case 112: // AND
                {
                    // A literal TRUE on either side reduces AND to the other operand, and a
                    // literal FALSE makes it FALSE. A null literal value ends in the catch below
                    // as for OR.
                    if( leftOperand instanceof LiteralNode )
                    {
                        Object left = leftOperand.eval( context );
                        if( left.equals( Boolean.TRUE ) )
                        {
                            return rightOperand;
                        }
                        if( left.equals( Boolean.FALSE ) )
                        {
                            return new LiteralNode( Boolean.FALSE, getValueType( context ), getPosition() );
                        }
                        if( rightOperand instanceof LiteralNode && left instanceof Integer )
                        {
                            Object right = rightOperand.eval( context );
                            if( right instanceof Integer )
                            {
                                int value = ((Integer)left).intValue() & ((Integer)right).intValue();
                                return new LiteralNode( new Integer( value ), getValueType( context ), getPosition() );
                            }
                        }
                        return this;
                    }
                    if( rightOperand instanceof LiteralNode )
                    {
                        Object right = rightOperand.eval( context );
                        if( right.equals( Boolean.TRUE ) )
                        {
                            return leftOperand;
                        }
                        if( right.equals( Boolean.FALSE ) )
                        {
                            return new LiteralNode( Boolean.FALSE, getValueType( context ), getPosition() );
                        }
                    }
                    return this;
                }
                case 124: // NOT
                {
                    // NOT( NOT( x ) ) = x
                    if( rightOperand instanceof Operation && ((Operation)rightOperand).operator == 124 )
                    {
                        return ((Operation)rightOperand).rightOperand;
                    }
                    return this;
                }
                case 135: // IN
                {
                    // A literal right list whose value type is 256 or more and which has no
                    // elements folds to FALSE, whatever the left side is.
                    if( rightOperand instanceof LiteralNode && ((LiteralNode)rightOperand).valueType >= 256
                         && ((Object[])((LiteralNode)rightOperand).value).length == 0 )
                    {
                        // an empty list never contains the value
                        return new LiteralNode( Boolean.FALSE, getValueType( context ), getPosition() );
                    }
                    return this;
                }
                case 141: // =
                case 142: // !=
                {
                    // special compare for possible null values
                    boolean targetValue = operator == 141;
                    // A literal on either side goes to simplifyConstant with the other side as the
                    // expression; the left literal is checked first.
                    if( leftOperand instanceof LiteralNode )
                    {
                        return simplifyConstant( context, (LiteralNode)leftOperand, rightOperand, targetValue );
                    }
                    if( rightOperand instanceof LiteralNode )
                    {
                        return simplifyConstant( context, (LiteralNode)rightOperand, leftOperand, targetValue );
                    }
                    return this;
                }
                default:
                {
                    // Operation can not be optimized
                    return this;
                }
            }
        }
        catch( Exception e )
        {
            // Any failure while folding keeps the node as it is, except in strict mode, where the
            // error is wrapped with this node and thrown.
            if( context.isStrictOptimize() )
                throw AstErrors.wrap( e, this );
            return this;
        }
    }

    /**
     * Optimize a formula like <code>EXPRESSION = CONSTANT</code> for null, boolean and empty list constants.
     * @param context the evaluation context
     * @param constant the left or right operand of this Operation
     * @param expression the other operand of this Operation
     * @param targetValue if true the operation is "=", if false it is "!="
     * @return the new formula
     * @throws ReportException if the constant can not be evaluated
     */
    private Evaluable simplifyConstant( final EvalContext context, final LiteralNode constant, final Evaluable expression, final boolean targetValue ) throws ReportException
    {
        // The constant is evaluated once, and its value picks the rewrite.
        Object constantValue = constant.eval( context );

        if( constantValue == null )
        {
            // a null constant turns into a function call on the expression, negated for !=
            Evaluable isnull = new FunctionNode( 1222, new Evaluable[]{ expression }, getPosition() );
            if( !targetValue )
            {
                isnull = new Operation( 124, null, isnull, getPosition() );
            }
            // The new call is optimized as well, so it may fold further.
            return isnull.optimize( context );
        }
        else if( constantValue.equals( Boolean.TRUE ) )
        {
            if( targetValue )
            {
                // value = TRUE is value
                return expression;
            }
            else
            {
                // value != TRUE is NOT(value)
                return new Operation( 124, null, expression, getPosition() );
            }
        }
        else if( constantValue.equals( Boolean.FALSE ) )
        {
            if( targetValue )
            {
                // value = FALSE is NOT(value)
                return new Operation( 124, null, expression, getPosition() );
            }
            else
            {
                // value != FALSE is value
                return expression;
            }
        }
        else if( constantValue instanceof Object[] && ((Object[])constantValue).length == 0 )
        {
            // An empty list constant folds to a literal FALSE of type 8.
            return new LiteralNode( Boolean.FALSE, 8, getPosition() );
        }

        // Other constants leave the node unchanged.
        return this;
    }

    /**
     * Create an IN-list formula for SQL from a list of values.
     *
     * @param name the SQL name for the left side of the IN operator
     * @param values a list of Evaluables or values for the right side of the IN operator
     * @param context current evaluation context
     * @param syntax the SQL syntax
     * @param forMaxMin passed to the SQL creation of the values
     * @return SQL string
     * @throws ReportException if the formula can not be parsed
     */
    private static String buildInListSql( final String name, Object[] values, final EvalContext context, final SqlSyntax syntax, final boolean forMaxMin )
            throws ReportException
    {
        // A null list counts as empty. Plain values are written as one IN list and ranges as bound
        // comparisons, all joined by OR.
        if( values == null )
        {
            values = new Object[]{};
        }
        ArrayList pureValues = new ArrayList();
        ArrayList ranges = new ArrayList();
        for( int i = 0; i<values.length; i++ )
        {
            if( (values[i] instanceof LiteralNode && ((LiteralNode)values[i]).value instanceof FormulaRange)
                    || values[i] instanceof FormulaRange )
            {
                ranges.add( values[i] );
            }
            else
            {
                pureValues.add( values[i] );
            }
        }
        // Example: name X with the values 1, 2 and an included range 5 to 9 gives "((X IN (1,2))
        // OR ((X >= 5 AND X <= 9)))" if the values are written as their digits. With no values
        // only "()" is built (length 2), and the syntax's FALSE literal is returned instead.
        StringBuffer sqlIn = new StringBuffer( values.length * 10 );
        sqlIn.append( '(' );
        if( pureValues.size() > 0 )
        {
            Iterator iter = pureValues.iterator();
            boolean first = true;
            sqlIn.append( '(' ).append( name ).append( " IN (" );
            while( iter.hasNext() )
            {
                Object value = iter.next();
                if( first )
                    first = false;
                else
                    sqlIn.append( ',' );
                String sql;
                // Evaluable entries are written through their own toSql, and plain values through
                // LiteralNode.toSqlValue.
                if( value instanceof Evaluable )
                {
                    sql = ((Evaluable)value).toSql( context, syntax, forMaxMin, false );
                }
                else
                {
                    sql = LiteralNode.toSqlValue( value, context, syntax );
                }
                sqlIn.append( sql );
            }
            sqlIn.append( "))" );
            if( ranges.size() > 0 )
                sqlIn.append( " OR " );
        }
        if( ranges.size() > 0 )
        {
            sqlIn.append( '(' );
            boolean first = true;
            for( Iterator rangeIter = ranges.iterator(); rangeIter.hasNext(); )
            {
                Object element = rangeIter.next();
                if( !first )
                    sqlIn.append( " OR " );
                else
                    first = false;
                sqlIn.append( '(' );
                FormulaRange range = element instanceof FormulaRange ? (FormulaRange)element : (FormulaRange)((LiteralNode)element).value;

                if( range.getFrom() != null )
                {
                    // Range bounds are written through temporary LiteralNodes that carry the
                    // range's value type. An included low bound uses >= and an excluded one >, and
                    // likewise <= or < for the high bound; unlike the IN case of toSql, dates are
                    // not shifted by a day here.
                    int op = range.isLowLimitIncluded() ? 144 : 143;
                    String lowSql = new LiteralNode( range.getFrom(), range.getValueType( context ), null ).toSql( context, syntax, forMaxMin, false );
                    sqlIn.append( name ).append( OPERATOR_SYMBOLS.get( op ) ).append( lowSql );
                }
                if( range.getTo() != null )
                {
                    if( range.getFrom() != null )
                        sqlIn.append( " AND " );
                    int op = range.isHighLimitIncluded() ? 146 : 145;
                    String highSql = new LiteralNode( range.getTo(), range.getValueType( context ), null ).toSql( context, syntax, forMaxMin, false );
                    sqlIn.append( name ).append( OPERATOR_SYMBOLS.get( op ) ).append( highSql );
                }
                sqlIn.append( ')' );
            }
            sqlIn.append( ')' );
        }
        sqlIn.append( ')' );
        if( sqlIn.length() == 2 )
            return syntax.convertToBoolean( false );
        return sqlIn.toString();
    }

    /**
     * Create an SQL like formula "name LIKE a1 OR name LIKE a2 ..."
     *
     * @param name the SQL name for the left side of the LIKE operator
     * @param values a list of Evaluables or values for the right side of the LIKE operator
     * @param context current evaluation context
     * @param syntax the SQL syntax
     * @return SQL string
     * @throws ReportException if the formula can not be parsed
     */
    private static String buildLikeListSql( final String name, final Object[] values, final EvalContext context, final SqlSyntax syntax )
            throws ReportException
    {
        // Example: name N with literals written as 'A' and 'B' gives "(N LIKE 'A%' OR N LIKE
        // 'B%')", and '*' inside a literal becomes '%'. An empty array leaves "()", and an empty
        // string is returned.
        StringBuffer sql = new StringBuffer( values.length * 10 );
        sql.append( '(' );
        for( int i = 0; i<values.length; i++ )
        {
            if( i > 0 )
                sql.append( " OR " );
            sql.append( name ).append( " LIKE " );
            String value2 = null;
            if( values[i] instanceof LiteralNode || !(values[i] instanceof Evaluable) )
            {
                value2 = LiteralNode.toSqlValue( values[i], context, syntax ).replace( '*', '%' );
                value2 = value2.substring( 0, value2.length() - 1 ) + "%'";
            }
            else
            {
                // Non-literal Evaluables are written as SQL, and '%' is appended in SQL through
                // sqlConcat rather than by editing the text.
                Evaluable evalable = (Evaluable)values[i];
                value2 = evalable.toSql( context, syntax, false, false );
                value2 = syntax.sqlConcat( value2, "'%'" );
            }
            sql.append( value2 );
        }
        sql.append( ')' );
        if( sql.length() == 2 )
            return "";
        return sql.toString();
    }

    @Override
    public void setReferencing( final EvalContext el ) throws ReportException
    {
        // Passes the referencing context to each operand that is present.
        if( leftOperand != null )
        {
            leftOperand.setReferencing( el );
        }

        if( rightOperand != null )
        {
            rightOperand.setReferencing( el );
        }
    }

    /**
     * Creates the SQL of a comparison operator and its operand. For date operands, "&gt;" and "&lt;=" are
     * rewritten to "&gt;=" and "&lt;" against the following day.
     */
    private String buildOperandSql( Evaluable op, int oper, final EvalContext context, final SqlSyntax syntax, final boolean maxMin, final boolean noBrackets ) throws ReportException
    {
        if( op != null )
        {
            // For type 9 operands, the interval "d" and the amount 1 are flagged with
            // setFlag(true) so they are used as given. The result is the comparison symbol
            // followed by the operand's SQL, e.g. " >= " plus the bound.
            if( op.getValueType( context ) == 9 )
            {
                switch( oper )
                {
                    case 143:
                    {
                        oper = 144;
                        LiteralNode interval = new LiteralNode( "d", 11, getPosition() );
                        LiteralNode amount = new LiteralNode( Integer.valueOf( 1 ), 6, getPosition() );
                        interval.setFlag( true );    // remember to use the literal as is
                        amount.setFlag( true );
                        op = new FunctionNode( 1124, new Evaluable[]{ interval, amount, op }, getPosition() );
                        break;
                    }
                    case 144:
                    case 145:
                        break;
                    case 146:
                    {
                        oper = 145;
                        LiteralNode interval = new LiteralNode( "d", 11, getPosition() );
                        LiteralNode amount = new LiteralNode( Integer.valueOf( 1 ), 6, getPosition() );
                        interval.setFlag( true );
                        amount.setFlag( true );
                        op = new FunctionNode( 1124, new Evaluable[]{ interval, amount, op }, getPosition() );
                        break;
                    }
                    default:
                        return OPERATOR_SYMBOLS.get( oper ) + op.toSql( context, syntax, maxMin, noBrackets );
                }
            }
            return OPERATOR_SYMBOLS.get( oper ) + op.toSql( context, syntax, maxMin, noBrackets );
        }
        // A null operand gives an empty string, which the IN rewrite in toSql reads as a missing
        // bound.
        return "";
    }

    @Override
    public FormulaElement[] getSubElements()
    {
        // Collects elements from the left operand, then the right, and returns null instead of an
        // empty array when none are found.
        List formulas = new ArrayList();
        collectElements( this.leftOperand, formulas );
        collectElements( this.rightOperand, formulas );
        if( formulas.size() > 0 )
        {
            return (FormulaElement[])formulas.toArray( new FormulaElement[ formulas.size() ] );
        }
        return null;
    }

    /**
     * Checks whether the formula is created under "Formula Type 1" conditions.
     *
     * @param context the evaluation context
     * @return <code>true</code> if the formula type is set and is one.
     */
    private boolean isFormulaTypeOne( final EvalContext context )
    {
        if( context.getFormulaField() != null )
        {
            return context.getFormulaField().getFormulaType() == 1;
        }

        return false;
    }

    // SQL symbols of the operators
    static
    {
        Arrays.sort( SORTED_CODES );

        // Symbols carry their own spaces, except unary minus "-" and the empty entries for unary
        // plus and $, which give "(0-x)" and "(x)" in toSql.
        OPERATOR_SYMBOLS.put( 109, " OR " );
        OPERATOR_SYMBOLS.put( 112, " AND " );
        OPERATOR_SYMBOLS.put( 124, " NOT " );
        OPERATOR_SYMBOLS.put( 132, " LIKE " );
        OPERATOR_SYMBOLS.put( 133, " LIKE " );
        // IN maps to BETWEEN, which is used only when no IN rewrite in toSql has returned earlier.
        OPERATOR_SYMBOLS.put( 135, " BETWEEN " );

        // relation char
        OPERATOR_SYMBOLS.put( 141, " = " );
        OPERATOR_SYMBOLS.put( 142, " <> " );
        OPERATOR_SYMBOLS.put( 143, " > " );
        OPERATOR_SYMBOLS.put( 144, " >= " );
        OPERATOR_SYMBOLS.put( 145, " < " );
        OPERATOR_SYMBOLS.put( 146, " <= " );

        // CONCAT maps to " + " for the case where neither side is type 11; string operands go
        // through sqlConcat instead.
        OPERATOR_SYMBOLS.put( 150, " + " );
        // TO maps to " AND ", and toSql writes the range as left + symbol + right without
        // brackets.
        OPERATOR_SYMBOLS.put( 170, " AND " );
        OPERATOR_SYMBOLS.put( 181, " - " );
        OPERATOR_SYMBOLS.put( 182, " + " );

        OPERATOR_SYMBOLS.put( 210, " / " );
        OPERATOR_SYMBOLS.put( 211, " * " );
        OPERATOR_SYMBOLS.put( 220, "" );
        OPERATOR_SYMBOLS.put( 221, "-" );
        OPERATOR_SYMBOLS.put( 230, "" );
    }
}
