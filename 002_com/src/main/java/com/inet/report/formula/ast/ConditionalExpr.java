/*
 * Represents the three conditional formula forms as one AST node whose kind picks the fields in
 * use. IF chooses between thenPart and elsePart from a boolean condition. SELECT matches one
 * selector value against parallel conditions/results arrays, with a defaultPart. MULTIIF returns
 * the result paired with the first true condition. getValueType checks the parts and caches their
 * types in the int fields, which eval passes to AstErrors.evaluate; eval and simplify both call
 * getValueType first while typeResolved is false. The setters for the arrays also size the type
 * arrays, so they must run before types are resolved.
 */
package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaEnvironment;
import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConditionalExpr extends Expression implements Serializable {

    /**
     * The kind decides which branch of eval, getValueType, getEvaluateTime, toString, toSql and
     * simplify runs, and so which of the fields below are read.
     */
    public enum Kind {
        IF, SELECT, MULTIIF
    }

    private Kind kind;

    private Evaluable condition;
    /**
     * Integer.MIN_VALUE means no type has been recorded; getValueType reports a missing IF or
     * SELECT condition only when both the node and this stored type are absent.
     */
    private int conditionType = Integer.MIN_VALUE;
    private Evaluable thenPart;
    /**
     * getValueType sets this before any of its checks, so a node whose typing threw is still
     * marked resolved and eval or simplify will not type it again.
     */
    private boolean typeResolved = false;
    private int thenType = Integer.MIN_VALUE;
    private int elseType = Integer.MIN_VALUE;
    private Evaluable elsePart;
    /**
     * Parallel to results: case i pairs with results[i]. The lengths may differ, and loops run to
     * the larger length, treating a missing result as null.
     */
    private Evaluable[] conditions;
    private Evaluable[] results;
    private Evaluable defaultPart;
    /**
     * Allocated by setConditions and setResults with the same length as their arrays, and filled
     * by getValueType; slots stay 0 until then.
     */
    private int[] conditionTypes;
    private int[] resultTypes;
    /**
     * Only the MULTIIF branch of getValueType assigns this; copy carries it over.
     */
    private int defaultType;

    public ConditionalExpr( Kind kind ) {
        // No position at construction; getPosition returns null until setPosition is called.
        super( null );
        this.kind = kind;
    }

    /**
     * Evaluates this IF, SELECT or MULTIIF expression.
     */
    @Override
    public Object eval( EvalContext evaluateContext ) throws ReportException {
        // Types are resolved lazily on the first evaluation, except while summaries are evaluated;
        // the cached types below are passed to every AstErrors.evaluate call.
        if( !typeResolved && !evaluateContext.isEvaluatingSummary() ) {
            getValueType( evaluateContext );
        }

        switch( kind ) {
            case IF:
                // A missing condition yields null without evaluating anything when the context's
                // null behavior is 0.
                if( condition == null && evaluateContext.getNullBehavior() == 0 ) {
                    return null;
                }

                Object value = AstErrors.evaluate( condition, getPosition(), conditionType, evaluateContext );
                // Only a Boolean chooses a branch; any other result, null included, goes to the
                // else part.
                if( value instanceof Boolean ) {
                    if( (Boolean)value ) {
                        return AstErrors.evaluate( thenPart, getPosition(), thenType, evaluateContext );
                    } else {
                        return AstErrors.evaluate( elsePart, getPosition(), thenType, evaluateContext );
                    }
                }

                // an invalid condition falls back to the else part
                return AstErrors.evaluate( elsePart, getPosition(), thenType, evaluateContext );
            case SELECT:
                int max = 0;
                if( conditions != null ) {
                    // With no cases, max stays 0, the loop is skipped and the default part or null
                    // is returned.
                    max = conditions.length > results.length ? conditions.length : results.length;
                }
                if( condition == null && evaluateContext.getNullBehavior() == 0 ) {
                    return null;
                }
                boolean stringCompare = false;
                // A String selector switches to case-insensitive matching. Numbers become Double
                // so that equals works across number classes: Integer 3 and Long 3 both become
                // Double 3.0 and match.
                value = AstErrors.evaluate( condition, getPosition(), conditionType, evaluateContext );
                if( value instanceof String ) {
                    stringCompare = true;
                } else if( value instanceof Number ) {
                    value = new Double( ( (Number)value ).doubleValue() );
                }
                for( int i = 0; i < max; i++ ) {
                    if( i < conditions.length ) {
                        Object other = AstErrors.evaluate( conditions[i], getPosition(), conditionTypes[i], evaluateContext );
                        // In string mode only String cases can match; numeric and range cases are
                        // never tested.
                        if( stringCompare ) {
                            if( other instanceof String && value instanceof String
                                    && ( (String)value ).equalsIgnoreCase( (String)other ) ) {
                                if( i < results.length ) {
                                    return AstErrors.evaluate( results[i], getPosition(), resultTypes[i], evaluateContext );
                                } else {
                                    return null;
                                }
                            }
                        } else {
                            // A non-null selector first tries plain equality, then a range test if
                            // the case evaluated to a FormulaRange.
                            if( value != null ) {
                                if( other instanceof Number ) {
                                    // The case value is normalized the same way as the selector,
                                    // so a case of 2 matches a selector of 2.0.
                                    other = new Double( ( (Number)other ).doubleValue() );
                                }
                                if( value.equals( other ) ) {
                                    if( i < results.length ) {
                                        return AstErrors.evaluate( results[i], getPosition(), resultTypes[i], evaluateContext );
                                    } else {
                                        return null;
                                    }
                                }
                                // A range match builds a temporary Operation with code 135 over
                                // the selector and case expressions, which evaluates both again.
                                // It uses the case's position, or an all-zero position when the
                                // case is not a FormulaElement.
                                if( other instanceof FormulaRange ) {
                                    FormulaEnvironment env = null;
                                    if( conditions[i] != null && conditions[i] instanceof FormulaElement ) {
                                        env = ( (FormulaElement)conditions[i] ).getPosition();
                                    } else {
                                        env = new FormulaEnvironment( 0, 0, 0, 0 );
                                    }
                                    Operation compare = new Operation( 135, condition,
                                                                       conditions[i], env );
                                    // A match needs the result to be the Boolean.TRUE instance
                                    // itself.
                                    if( compare.eval( evaluateContext ) == Boolean.TRUE ) {
                                        if( i < results.length ) {
                                            return AstErrors.evaluate( results[i], getPosition(), resultTypes[i],
                                                    evaluateContext );
                                        } else {
                                            return null;
                                        }
                                    }
                                }
                            } else if( other == null ) {
                                if( i < results.length && results[i] != null ) {
                                    return AstErrors.evaluate( results[i], getPosition(), resultTypes[i], evaluateContext );
                                } else {
                                    return null;
                                }
                            }
                        }
                    }
                }
                // Reached when no case matched.
                if( defaultPart != null ) {
                    return AstErrors.evaluate( defaultPart, getPosition(), defaultType, evaluateContext );
                }
                return null;
            case MULTIIF:
                // Cases are tried in order and the first true one wins; null or false moves on.
                // The cast relies on getValueType having required type 8 for every condition.
                max = conditions.length > results.length ? conditions.length : results.length;
                for( int i = 0; i < max; i++ ) {
                    if( i < conditions.length ) {
                        Boolean val = (Boolean)AstErrors.evaluate( conditions[i], getPosition(), conditionTypes[i],
                                evaluateContext );
                        if( val != null && val.booleanValue() ) {
                            if( i < results.length ) {
                                return AstErrors.evaluate( results[i], getPosition(), resultTypes[i], evaluateContext );
                            } else {
                                return null;
                            }
                        }
                    }
                }
                return defaultPart != null ? AstErrors.evaluate( defaultPart, getPosition(), defaultType, evaluateContext )
                        : null;
        }
        return null;
    }

    /**
     * Establish the type of the result of this expression
     */
    @Override
    public int getValueType( EvalContext evaluateContext ) throws ReportException {
        // Set first so that eval and simplify do not call this again, even if a check below
        // throws.
        typeResolved = true;
        switch( kind ) {
            case IF:
                // A condition is missing only if neither a node nor a previously stored type
                // exists.
                if( condition == null && conditionType == Integer.MIN_VALUE ) {
                    throw FormulaException.create( ErrorCode.IfMissingCondition, getPosition(), "if" ); //$NON-NLS-1$
                }
                if( thenPart == null && thenType == Integer.MIN_VALUE ) {
                    throw FormulaException.create( ErrorCode.IfMissingThen, getPosition() );
                }
                if( condition != null ) {
                    conditionType = condition.getValueType( evaluateContext );
                }
                // IF requires a condition of type 8. The error points at the condition's own
                // position, or this node's when the condition has none.
                if( conditionType != 8 ) {
                    throw FormulaException.create( ErrorCode.BooleanConditionReq,
                            AstErrors.positionOf( this.condition, getPosition() ) );
                }
                if( thenPart != null ) {
                    thenType = thenPart.getValueType( evaluateContext );
                }
                // A -1 from the then or else part is passed straight up as this node's type.
                if( thenType == -1 ) {
                    return -1;
                }
                if( elsePart != null ) {
                    elseType = elsePart.getValueType( evaluateContext );
                    if( elseType == -1 ) {
                        return -1;
                    }

                    // Two mixed pairs are allowed and give a fixed type regardless of order: then
                    // 15 with else 9 returns 9, and then 6 with else 7 returns 7.
                    if( thenType == 15 && elseType == 9
                            || thenType == 9 && elseType == 15 ) {
                        return 9;
                    }
                    if( thenType == 6 && elseType == 7
                            || thenType == 7 && elseType == 6 ) {
                        return 7;
                    }
                    // Outside basic syntax, differing branch types both below 1024 are rejected;
                    // for example, then 6 with else 15 throws IfDifferentValueType. In basic
                    // syntax, or with either type at 1024 or above, the then type is returned.
                    if( !evaluateContext.isBasicSyntax() && thenType != elseType
                            && thenType < 1024 && elseType < 1024 ) {
                        // the type of the then result and the else result must be the same
                        throw FormulaException.create( ErrorCode.IfDifferentValueType, getPosition() );
                    }
                }

                // Without an else part, the type of the then part is the result.
                return thenType;
            case SELECT:
                if( condition == null && conditionType == Integer.MIN_VALUE ) {
                    throw FormulaException.create( ErrorCode.IfMissingCondition, getPosition(), "select" ); //$NON-NLS-1$
                }
                if( condition != null ) {
                    conditionType = condition.getValueType( evaluateContext );
                }
                // An untyped selector stops typing before the case and result types are filled.
                if( conditionType == -1 ) {
                    return -1;
                }
                if( conditions != null ) {
                    for( int i = 0; i < conditions.length; i++ ) {
                        if( conditions[i] != null ) {
                            conditionTypes[i] = conditions[i].getValueType( evaluateContext );
                        }
                    }
                }
                // The SELECT type is the type of the last non-null result. It starts at -1, so
                // with no results it stays -1 unless the default replaces it.
                thenType = -1;
                if( results != null ) {
                    for( int i = 0; i < results.length; i++ ) {
                        if( results[i] != null ) {
                            resultTypes[i] = results[i].getValueType( evaluateContext );
                            thenType = resultTypes[i];
                        }
                    }
                }
                if( defaultPart != null ) {
                    int defaultValueType = defaultPart.getValueType( evaluateContext );
                    // The default's type becomes the result type only when there are no cases at
                    // all.
                    if( conditions == null || conditions.length == 0 ) {
                        thenType = defaultValueType;
                    }
                    if( defaultValueType == -1 ) {
                        return -1;
                    }
                }

                return thenType;
            case MULTIIF:
                // Every non-null MULTIIF condition must be of type 8; the first one that is not
                // raises BooleanConditionReq at its position.
                for( int i = 0; i < conditions.length; i++ ) {
                    if( conditions[i] != null ) {
                        conditionTypes[i] = conditions[i].getValueType( evaluateContext );
                        if( conditionTypes[i] != 8 ) {
                            throw FormulaException.create( ErrorCode.BooleanConditionReq,
                                    AstErrors.positionOf( conditions[i], getPosition() ) );
                        }
                    }
                }
                for( int i = 0; i < results.length; i++ ) {
                    if( results[i] != null ) {
                        // As for SELECT, the type of the last non-null result wins.
                        resultTypes[i] = results[i].getValueType( evaluateContext );
                        thenType = resultTypes[i];
                    }
                    // For a null result the slot keeps its earlier value, 0 after setResults, so
                    // only a typed result can end typing here.
                    if( resultTypes[i] == -1 ) {
                        return -1;
                    }
                }
                if( defaultPart != null ) {
                    // Stored for eval, which passes it when evaluating the default part.
                    defaultType = defaultPart.getValueType( evaluateContext );
                    if( defaultType == -1 ) {
                        return -1;
                    }
                }
                return thenType;
            default:
                return -1;
        }
    }

    @Override
    public void checkContext( EvalContext evaluateContext, int ruleSet ) throws ReportException {
        // Passes the context check down to every part the node holds, whatever its kind, with the
        // same rule set.
        if( condition != null ) {
            condition.checkContext( evaluateContext, ruleSet );
        }
        if( thenPart != null ) {
            thenPart.checkContext( evaluateContext, ruleSet );
        }
        if( elsePart != null ) {
            elsePart.checkContext( evaluateContext, ruleSet );
        }
        if( conditions != null ) {
            for( Evaluable evaluable : conditions ) {
                evaluable.checkContext( evaluateContext, ruleSet );
            }
        }
        if( results != null ) {
            for( Evaluable evaluable : results ) {
                evaluable.checkContext( evaluateContext, ruleSet );
            }
        }
        if( defaultPart != null ) {
            defaultPart.checkContext( evaluateContext, ruleSet );
        }
    }

    @Override
    public int getEvaluateTime( EvalContext evaluateContext ) throws ReportException {
        // The node's evaluation time is the latest time of any of its parts, and absent parts
        // count as 0.
        switch( kind ) {
            case IF:
                int a = 0;
                int b = 0;
                int c = 0;

                if( condition != null ) {
                    a = condition.getEvaluateTime( evaluateContext );
                }
                if( thenPart != null ) {
                    b = thenPart.getEvaluateTime( evaluateContext );
                }
                if( elsePart != null ) {
                    c = elsePart.getEvaluateTime( evaluateContext );
                }
                // With PhaseConstant parts of times 1 and 2 (WhileReadingRecords and
                // WhilePrintingRecords in its toString), the IF reports 2.
                return Math.max( Math.max( a, b ), c );
            case SELECT:
            case MULTIIF:
                a = 0;
                b = 0;
                c = 0;
                int d = 0;
                int max = 0;
                // SELECT and MULTIIF take the maximum over the selector, every case, every
                // non-null result and the default part.
                if( condition != null ) {
                    a = condition.getEvaluateTime( evaluateContext );
                }
                if( conditions != null ) {
                    for( int i = 0; i < conditions.length; i++ ) {
                        c = conditions[i].getEvaluateTime( evaluateContext );
                        if( c > max ) {
                            max = c;
                        }
                    }
                }
                if( results != null ) {
                    for( int i = 0; i < results.length; i++ ) {
                        if( results[i] != null ) {
                            d = results[i].getEvaluateTime( evaluateContext );
                            if( d > max ) {
                                max = d;
                            }
                        }
                    }
                }
                if( max < a ) {
                    max = a;
                }
                if( defaultPart != null ) {
                    b = defaultPart.getEvaluateTime( evaluateContext );
                    if( max < b ) {
                        max = b;
                    }
                }
                return max;
        }

        return 0;
    }

    @Override
    public String toString() {
        // Builds a text form from each part's toString; string concatenation prints absent IF
        // parts as null.
        switch( kind ) {
            case IF:
                return "IF(" + condition + "," + thenPart + "," + elsePart + ")"; //$NON-NLS-1$
            case SELECT:
                int max = 0;
                if( conditions != null ) {
                    // Each pair is printed as case,result, with null for a missing side. The
                    // default part is shown only by a ,default marker, not its content.
                    max = conditions.length > results.length ? conditions.length : results.length;
                }
                StringBuffer buf = new StringBuffer();
                buf.append( "SELECT(" ).append( condition );
                for( int i = 0; i < max; i++ ) {
                    if( i > 0 ) {
                        buf.append( ',' );
                    }
                    if( i < conditions.length && conditions[i] != null ) {
                        buf.append( conditions[i] );
                    } else {
                        buf.append( "null" ); //$NON-NLS-1$
                    }

                    buf.append( ',' );
                    if( i < results.length && results[i] != null ) {
                        buf.append( results[i] );
                    } else {
                        buf.append( "null" ); //$NON-NLS-1$
                    }
                }
                if( defaultPart != null ) {
                    buf.append( ",default" ); //$NON-NLS-1$
                }
                buf.append( ")" ); //$NON-NLS-1$
                return buf.toString();
            case MULTIIF:
                // MULTIIF prints its pairs the same way but does not print the default part.
                max = conditions.length > results.length ? conditions.length : results.length;
                buf = new StringBuffer();
                buf.append( "MULTIIF (" ); //$NON-NLS-1$
                for( int i = 0; i < max; i++ ) {
                    if( i > 0 ) {
                        buf.append( ',' );
                    }
                    if( i < conditions.length && conditions[i] != null ) {
                        buf.append( conditions[i] );
                    } else {
                        buf.append( "null" ); //$NON-NLS-1$
                    }

                    buf.append( ',' );
                    if( i < results.length && results[i] != null ) {
                        buf.append( results[i] );
                    } else {
                        buf.append( "null" ); //$NON-NLS-1$
                    }
                }
                buf.append( ")" ); //$NON-NLS-1$
                return buf.toString();
        }

        return super.toString();
    }

    @Override
    public String toSql( EvalContext evaluateContext, SqlSyntax sqlSyntax, boolean isAvailable, boolean ignoreTS )
            throws ReportException {
        switch( kind ) {
            case IF:
                // The condition and then part are translated before the else part is checked, so
                // their own SQL errors come first.
                String cond = condition.toSql( evaluateContext, sqlSyntax, isAvailable, false );
                String then = thenPart.toSql( evaluateContext, sqlSyntax, isAvailable, false );

                if( elsePart == null ) {
                    throw AstErrors.sqlNotSupported( getPosition() );
                }

                String els = elsePart.toSql( evaluateContext, sqlSyntax, isAvailable, false );

                // IF is translated only when both branches are of type 8, as the boolean form
                // ((cond AND then) OR ( NOT cond AND else)), which repeats the condition text.
                if( elsePart.getValueType( evaluateContext ) == 8
                        && thenPart.getValueType( evaluateContext ) == 8 ) {
                    StringBuilder sb = new StringBuilder();
                    // (cond AND then) OR (NOT cond AND else)
                    return sb.append( "((" ).append( cond ).append( " AND " ).append( then ).append( ")" ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                             .append( " OR ( NOT " ).append( cond ) //$NON-NLS-1$
                             .append( " AND " ).append( els ).append( "))" ).toString(); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    // Non-boolean branches raise error code -150, whose message says the formula
                    // is checked after data is fetched.
                    throw new ReportException(
                            ">If Then Else< is only executeable on Database if it return a Boolean. Formula will be validated after fetching data.", //$NON-NLS-1$
                            -150 );
                }
            // SELECT and MULTIIF are never translated to SQL.
            case SELECT:
                throw AstErrors.sqlNotSupported( getPosition() );
            case MULTIIF:
                throw AstErrors.sqlNotSupported( getPosition() );
            default:
                throw AstErrors.sqlNotSupported( getPosition() );
        }
    }

    @Override
    Expression copy() {
        // New arrays let simplify replace array elements in the copy without touching the
        // original's arrays. The element nodes and the single parts are shared. The resolved types
        // are carried over so the copy is not typed again, while the position is left unset.
        ConditionalExpr copy = new ConditionalExpr( kind );
        copy.results = results != null ? Arrays.copyOf( results, results.length ) : null;
        copy.conditions = conditions != null ? Arrays.copyOf( conditions, conditions.length ) : null;
        copy.resultTypes = resultTypes != null ? Arrays.copyOf( resultTypes, resultTypes.length ) : null;
        copy.conditionTypes = conditionTypes != null ? Arrays.copyOf( conditionTypes, conditionTypes.length ) : null;

        copy.condition = condition;
        copy.defaultPart = defaultPart;
        copy.elsePart = elsePart;
        copy.conditionType = conditionType;
        copy.defaultType = defaultType;
        copy.elseType = elseType;
        copy.thenType = thenType;
        copy.thenPart = thenPart;
        copy.typeResolved = typeResolved;
        return copy;
    }

    @Override
    Evaluable simplify( EvalContext evaluateContext ) throws ReportException {
        // Types are resolved before folding, then every part is optimized. For Expression children
        // this returns a simplified copy.
        if( !typeResolved && !evaluateContext.isEvaluatingSummary() ) {
            getValueType( evaluateContext );
        }
        if( condition != null ) {
            condition = condition.optimize( evaluateContext );
        }
        if( results != null ) {
            for( int i = 0; i < results.length; i++ ) {
                if( results[i] != null ) {
                    results[i] = results[i].optimize( evaluateContext );
                }
            }
        }
        if( conditions != null ) {
            for( int i = 0; i < conditions.length; i++ ) {
                if( conditions[i] != null ) {
                    conditions[i] = conditions[i].optimize( evaluateContext );
                }
            }
        }
        if( defaultPart != null ) {
            defaultPart = defaultPart.optimize( evaluateContext );
        }

        // Failures while folding are rethrown, wrapped, only when the context is optimizing;
        // otherwise they are dropped and the node is returned unchanged.
        try {
            switch( kind ) {
                case IF:
                    if( condition != null ) {
                        condition = condition.optimize( evaluateContext );
                    }
                    // A literal true or false condition replaces the whole IF with the optimized
                    // branch, or null if that branch is absent. Other literal values fall through.
                    if( condition instanceof LiteralNode ) {
                        Object cond = ( (LiteralNode)condition ).eval( evaluateContext );
                        if( Boolean.TRUE.equals( cond ) ) {
                            return thenPart != null ? thenPart.optimize( evaluateContext ) : null;
                        } else if( Boolean.FALSE.equals( cond ) ) {
                            return elsePart != null ? elsePart.optimize( evaluateContext ) : null;
                        }
                    }
                    // When optimizing, a DefaultValueNode condition with constant branches
                    // collapses the IF into a DefaultValueNode of its type; absent branches count
                    // as constant.
                    if( evaluateContext.isOptimizing() && condition instanceof DefaultValueNode
                            && isConstant( thenPart != null ? thenPart.optimize( evaluateContext ) : null )
                            && isConstant( elsePart != null ? elsePart.optimize( evaluateContext ) : null ) ) {
                        return new DefaultValueNode( getValueType( evaluateContext ) );
                    } else if( condition == null ) {
                        return elsePart != null ? elsePart.optimize( evaluateContext ) : null;
                    }

                    if( elsePart != null ) {
                        elsePart = elsePart.optimize( evaluateContext );
                    }
                    if( thenPart != null ) {
                        thenPart = thenPart.optimize( evaluateContext );
                    }
                    break;
                case SELECT:
                    // With no cases, only the default could ever be returned, so it replaces the
                    // node.
                    if( ( conditions == null || conditions.length == 0 ) && defaultPart != null ) {
                        return defaultPart;
                    }
                    if( condition instanceof LiteralNode
                            || evaluateContext.isOptimizing() && condition instanceof DefaultValueNode ) {
                        if( conditions != null ) {
                            // A DefaultValueNode selector folds to a DefaultValueNode only if
                            // every case and its paired result is constant; a case without a
                            // result counts as constant, and any non-constant pair keeps the node.
                            if( evaluateContext.isOptimizing() && condition instanceof DefaultValueNode ) {
                                for( int i = 0; i < conditions.length; i++ ) {
                                    if( isConstant( conditions[i] ) ) {
                                        if( results.length > i ) {
                                            if( isConstant( results[i] ) ) {
                                                continue;
                                            }
                                            return this;
                                        }
                                        continue;
                                    }
                                    return this;
                                }
                                return new DefaultValueNode( getValueType( evaluateContext ) );
                            }
                            // With a literal selector the cases are scanned in order, and the
                            // first non-literal case stops folding. As in eval, Strings are
                            // compared ignoring case, and ranges use Operation.containsValue with the
                            // context's compare mode.
                            Object cond = ( (LiteralNode)condition ).eval( evaluateContext );
                            // For a selector of literal 2 and a case of literal 2.0, both become
                            // Double 2.0 and the case's result replaces the node.
                            if( cond instanceof Number ) {
                                cond = new Double( ( (Number)cond ).doubleValue() );
                            }
                            for( int i = 0; i < conditions.length; i++ ) {
                                if( conditions[i] instanceof LiteralNode ) {
                                    Object other = ( (LiteralNode)conditions[i] ).eval( evaluateContext );
                                    if( other instanceof FormulaRange ) {
                                        if( Operation.containsValue( cond, other, evaluateContext.getAstRoot(),
                                                evaluateContext.getCompareMode() ) == Boolean.TRUE ) {
                                            // A matched case without a result folds to null, as
                                            // eval would return.
                                            return results.length > i ? results[i] : null;
                                        }
                                    } else if( other instanceof Number ) {
                                        other = new Double( ( (Number)other ).doubleValue() );
                                        if( cond.equals( other ) ) {
                                            return results.length > i ? results[i] : null;
                                        }
                                    } else {
                                        if( cond instanceof String && other instanceof String
                                                ? ( (String)cond ).equalsIgnoreCase( (String)other )
                                                : cond.equals( other ) ) {
                                            return results.length > i ? results[i] : null;
                                        }
                                    }
                                } else {
                                    return this;
                                }
                            }
                            // All cases were literals and none matched, so the node becomes the
                            // default part, which may be null.
                            return defaultPart;
                        }
                    }
                    break;
                case MULTIIF:
                    // Literal conditions are scanned in order, and a literal true yields its
                    // result; for example, literals false and true with results a and b fold to b.
                    // A literal false is skipped, and the first non-literal condition keeps the
                    // node.
                    for( int i = 0; i < conditions.length; i++ ) {
                        if( conditions[i] instanceof LiteralNode ) {
                            Object cond = ( (LiteralNode)conditions[i] ).eval( evaluateContext );
                            if( Boolean.TRUE.equals( cond ) ) {
                                return results.length > i ? results[i] : null;
                            }
                        } else {
                            return this;
                        }
                    }
                    // All conditions were literals and none was true.
                    return defaultPart;
                default:
                    break;
            }
        } catch( Exception e ) {
            if( evaluateContext.isOptimizing() ) {
                throw AstErrors.wrapException( e, this );
            }
        }
        return this;
    }

    private boolean isConstant( Evaluable ou ) {
        // An absent part counts as constant, so folding does not depend on it.
        return ou == null || ou instanceof LiteralNode || ou instanceof DefaultValueNode;
    }

    @Override
    public void setReferencing( EvalContext context ) throws ReportException {
        // Forwards to every non-null part.
        if( condition != null ) {
            condition.setReferencing( context );
        }
        if( thenPart != null ) {
            thenPart.setReferencing( context );
        }
        if( elsePart != null ) {
            elsePart.setReferencing( context );
        }
        if( conditions != null ) {
            for( int i = 0; i < conditions.length; i++ ) {
                if( conditions[i] != null ) {
                    conditions[i].setReferencing( context );
                }
            }
        }
        if( results != null ) {
            for( int i = 0; i < results.length; i++ ) {
                if( results[i] != null ) {
                    results[i].setReferencing( context );
                }
            }
        }
        if( defaultPart != null ) {
            defaultPart.setReferencing( context );
        }
    }

    /**
     * @param condition The condition to set.
     */
    public void setCondition( Evaluable condition ) {
        this.condition = condition;
    }

    /**
     * @param thenPart The thenPart to set.
     */
    public void setThenPart( Evaluable thenPart ) {
        this.thenPart = thenPart;
    }

    /**
     * @param elsePart The elsePart to set.
     */
    public void setElsePart( Evaluable elsePart ) {
        this.elsePart = elsePart;
    }

    /**
     * @param conditions The conditions to set.
     */
    public void setConditions( Evaluable[] conditions ) {
        this.conditions = conditions;
        // The type array is reallocated to the new length, or to an empty array for null, so
        // earlier resolved case types are dropped.
        conditionTypes = new int[conditions != null ? conditions.length : 0];
    }

    /**
     * @param results The results to set.
     */
    public void setResults( Evaluable[] results ) {
        this.results = results;
        // As for the cases, result types reset to 0 until getValueType runs again.
        resultTypes = new int[results != null ? results.length : 0];
    }

    /**
     * @param defaultPart The defaultPart to set.
     */
    public void setDefaultPart( Evaluable defaultPart ) {
        this.defaultPart = defaultPart;
    }

    @Override
    public FormulaElement[] getChildren() {
        // Children come in a fixed order: condition, then, else, default, all results, then all
        // cases, not in source order. addNode keeps only parts that are FormulaElement instances.
        List<FormulaElement> list = new ArrayList<FormulaElement>();
        addNode( condition, list );
        addNode( thenPart, list );
        addNode( elsePart, list );
        addNode( defaultPart, list );

        addNodes( results, list );
        addNodes( conditions, list );

        // Null instead of an empty array, as FormulaElement.getChildren promises never to return
        // an empty array.
        if( list.size() > 0 ) {
            return list.toArray( new FormulaElement[list.size()] );
        }
        return null;
    }
}
