/*
 * Represents one branching node in a formula expression tree, in one of three forms chosen at
 * construction: a ternary if/then/else, a SELECT that compares one selector value against a list
 * of cases, or a multi-branch if/elseif/else. Callers fill the node through the package setters.
 * After that, eval, getValueType, getEvaluateTime, toString, toSql and optimize each switch on
 * branchType and delegate to the child expressions. The ternary form reads condition, thenExpr and
 * elseExpr. SELECT uses condition as its selector, plus the parallel conditions and results arrays
 * and defaultExpr. The multi-if form reads only the arrays and defaultExpr.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.FormulaField;
import com.inet.report.FormulaRange;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;

import java.io.Serializable;

final class BranchExpression implements Expression, Serializable {

    /**
     * Ternaerer Opereator
     */
    private final static int TERNARY_IF = 0;

    /**
     * Select Statement
     */
    private final static int SELECT = 1;

    /**
     * Multi If. If Then elseif .. else;
     */
    private final static int MULTIIF = 2;

    /**
     * The type of branching.
     */
    private int branchType;

    /**
     * Condition
     */
    private Expression condition;

    /**
     * term if condition is true. If there is no result expression null will be returned.
     */
    private Expression thenExpr;

    /**
     * term if condition is false. Null can be the result
     */
    private Expression elseExpr;

    /**
     * The list of all conditions in the select or the multi if statement
     */
    private Expression[] conditions;

    /**
     * The list of all term statement in the select or multi if branching.
     */
    private Expression[] results;

    /**
     * The default expression of the whole select of multi if branching.
     */
    private Expression defaultExpr;

    /**
     * <CODE>BranchExpression</CODE>.
     *
     * @param type The type of branching
     */
    BranchExpression( int type ) {
        // The type should be one of the three constants; any other value makes eval return null,
        // getEvaluateTime return 0 and getValueType throw "Unknown type of branching".
        branchType = type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object eval( FormulaEngine engine ) throws ReportException {
        switch( branchType ) {
            case TERNARY_IF:
                // A missing guard yields null here rather than an error; getValueType is where a
                // missing condition is reported.
                if( condition == null ) {
                    return null;
                }
                Object c;
                c = condition.eval( engine );
                // Only a Boolean result can select the then branch; any other value, including
                // null or a number, falls through to the else branch below.
                if( c instanceof Boolean ) {
                    if( ( (Boolean)c ).booleanValue() == true ) {
                        if( thenExpr == null ) {
                            return null;
                        }
                        return thenExpr.eval( engine );
                    }
                    if( elseExpr != null ) {
                        return elseExpr.eval( engine );
                    }
                    return null;
                }
                if( elseExpr != null ) {
                    return elseExpr.eval( engine );
                }
                return null;
            case SELECT:
                // The loop runs to the longer of the two arrays, pairing conditions[i] with
                // results[i], and each access re-checks its bounds, so with 3 conditions and 2
                // results a match on the third condition returns null.
                int cSize = conditions.length > results.length ? conditions.length : results.length;
                if( condition == null ) {
                    return null;
                }
                Object sel = condition.eval( engine );
                // Captured before number normalization: a String selector is matched only against
                // String cases, ignoring case, so "abc" matches "ABC" but never matches a number
                // or a range.
                boolean isString = sel instanceof String;

                // Converting every Number to Double lets boxed values of different types compare
                // equal: Integer 2 and Long 2 both become Double 2.0, and Double.equals then
                // succeeds.
                if( sel instanceof Number ) {
                    sel = new Double( ( (Number)sel ).doubleValue() );
                }
                for( int i = 0; i < cSize; i++ ) {
                    if( i < conditions.length && conditions[i] != null ) {
                        Object tmp;
                        tmp = conditions[i].eval( engine );
                        if( isString ) {
                            if( tmp instanceof String && ( (String)sel ).equalsIgnoreCase( (String)tmp ) ) {
                                if( i < results.length && results[i] != null ) {
                                    return results[i].eval( engine );
                                }
                                return null;
                            }
                        } else {
                            // A null selector matches only a case whose value is also null.
                            if( sel == null ) {
                                if( tmp == null ) {
                                    if( i < results.length && results[i] != null ) {
                                        return results[i].eval( engine );
                                    }
                                    return null;
                                }
                            } else {
                                if( tmp instanceof Number ) {
                                    tmp = new Double( ( (Number)tmp ).doubleValue() );
                                }
                                // Plain equality is tried before the range test, so a case whose
                                // value equals the selector matches directly; only otherwise is a
                                // FormulaRange case checked for containment.
                                if( sel.equals( tmp ) ) {
                                    if( i < results.length && results[i] != null ) {
                                        return results[i].eval( engine );
                                    }
                                    return null;
                                } else if( tmp instanceof FormulaRange ) {
                                    // check whether the selected value is contained in the range
                                    OperatorNode opn = new OperatorNode(
                                            135, condition, conditions[i],
                                            (ExpressionOptions)engine.location.clone() );
                                    // The operator node is built with operator code 135 over the
                                    // selector and case expressions themselves, so both are
                                    // evaluated again inside it, with a copy of engine.location as
                                    // its options.
                                    if( opn.eval( engine ) == Boolean.TRUE ) {
                                        if( i < results.length && results[i] != null ) {
                                            return results[i].eval( engine );
                                        }
                                        return null;
                                    }
                                }
                            }
                        }
                    }
                }
                // no case was matched;
                if( defaultExpr != null ) {
                    // The default is reached only when no case matched; a matching case without a
                    // result returns null and never consults the default.
                    return defaultExpr.eval( engine );
                }
                return null;

            // Cases are tested in order and the first condition that evaluates to true wins;
            // conditions after it are not evaluated.
            case MULTIIF:
                cSize = conditions.length > results.length ? conditions.length : results.length;
                for( int i = 0; i < cSize; i++ ) {
                    if( i < conditions.length && conditions[i] != null ) {
                        // Each condition result is cast to Boolean, so a null result counts as
                        // false and moves on to the next branch.
                        Boolean b = (Boolean)conditions[i].eval( engine );
                        if( b != null && b.booleanValue() ) {
                            if( i < results.length && results[i] != null ) {
                                return results[i].eval( engine );
                            }
                            return null;
                        }
                    }
                }
                // When every condition is false or null, defaultExpr supplies the result, or null
                // if there is none.
                if( defaultExpr != null ) {
                    return defaultExpr.eval( engine );
                }
                return null;
        }
        // Reached only for a branchType outside the three constants.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType( FormulaEngine engine ) throws ReportException {
        int valueType;
        switch( branchType ) {
            case TERNARY_IF:
                // The ternary form needs both a guard and a then branch; the else branch is
                // optional.
                if( condition == null ) {
                    throw ReportExceptionFactory.createReportException( engine.report.getErrorContext(), "If Expression required" );
                }
                if( thenExpr == null ) {
                    throw ReportExceptionFactory.createReportException( engine.report.getErrorContext(), "Then statement required" );
                }
                // The guard must report value type 8, the type the error message calls Boolean.
                if( condition.getValueType( engine ) != 8 ) {
                    throw engine.formulaState.createException( "Guard is not a Boolean expression." );
                }
                valueType = thenExpr.getValueType( engine );
                // A -1 from either branch is returned unchanged before any comparison, so the type
                // agreement check below runs only when both branches report a type other than -1.
                if( valueType == -1 ) {
                    return -1;
                }
                if( elseExpr != null ) {
                    int elseType = elseExpr.getValueType( engine );
                    if( elseType == -1 ) {
                        return -1;
                    }
                    // Outside crystalSyntax the two branch types must agree unless either side
                    // reports 1024; with crystalSyntax mismatching types are accepted and the then
                    // type is returned.
                    if( !engine.crystalSyntax ) {
                        if( valueType != elseType && valueType != 1024 && elseType != 1024 ) {
                            throw engine.formulaState.createException( "Then and Else expression does not have the same valueType." );
                        }
                    }
                }
                break;
            case SELECT:
                // Starts at -1 so that a SELECT without any non-null result reports -1.
                valueType = -1;
                if( condition == null ) {
                    throw ReportExceptionFactory.createReportException(
                            engine.report.getErrorContext(), "Select Expression required" );
                }
                if( condition.getValueType( engine ) == -1 ) {
                    return -1;
                }
                // The case types are requested only so that errors raised by those calls surface
                // here; their values are discarded.
                for( int i = 0; i < conditions.length; i++ ) {
                    if( conditions[i] != null ) {
                        conditions[i].getValueType( engine );
                    }
                }
                // The last non-null result decides the SELECT's type: with result types 6 and 11
                // in that order, 11 is returned.
                for( int i = 0; i < results.length; i++ ) {
                    if( results[i] != null ) {
                        valueType = results[i].getValueType( engine );
                    }
                }
                if( defaultExpr != null ) {
                    if( defaultExpr.getValueType( engine ) == -1 ) {
                        return -1;
                    }
                }
                break;
            case MULTIIF:
                // Every condition and result entry must be non-null here, since each is
                // dereferenced without a check.
                for( int i = 0; i < conditions.length; i++ ) {
                    if( conditions[i].getValueType( engine ) == -1 ) {
                        return -1;
                    }
                }
                for( int i = 0; i < results.length; i++ ) {
                    if( results[i].getValueType( engine ) == -1 ) {
                        return -1;
                    }
                }
                if( defaultExpr != null ) {
                    if( defaultExpr.getValueType( engine ) == -1 ) {
                        return -1;
                    }
                }
                // The type of the first result stands for the whole construct; the default's type
                // is only checked for -1.
                valueType = results[0].getValueType( engine );
                break;
            default:
                throw ReportExceptionFactory.createReportException( engine.report.getErrorContext(), "Unknown type of branching" );
        }
        return valueType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext( FormulaEngine engine, int context ) throws ReportException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEvaluateTime( FormulaEngine engine ) throws ReportException {
        int i;
        int retValue = 0;
        // Each form reports the largest evaluate time among its children, with absent children
        // counting as 0; for example condition 0, then 2 and else 1 give 2.
        switch( branchType ) {
            case TERNARY_IF:
                int c = 0;
                int t = 0;
                int e = 0;
                if( condition != null ) {
                    c = condition.getEvaluateTime( engine );
                }
                if( thenExpr != null ) {
                    t = thenExpr.getEvaluateTime( engine );
                }
                if( elseExpr != null ) {
                    e = elseExpr.getEvaluateTime( engine );
                }
                retValue = Math.max( c, t );
                retValue = Math.max( retValue, e );
                break;
            case SELECT:
            case MULTIIF:
                c = 0;
                if( condition != null ) {
                    c = condition.getEvaluateTime( engine );
                }
                t = 0;
                if( conditions != null ) {
                    for( i = 0; i < conditions.length; i++ ) {
                        int p;
                        if( ( p = conditions[i].getEvaluateTime( engine ) ) > t ) {
                            t = p;
                        }
                    }
                }
                e = 0;
                if( results != null ) {
                    for( i = 0; i < results.length; i++ ) {
                        int p;
                        if( results[i] != null && ( p = results[i].getEvaluateTime( engine ) ) > e ) {
                            e = p;
                        }
                    }
                }
                int d = 0;
                if( defaultExpr != null ) {
                    d = defaultExpr.getEvaluateTime( engine );
                }
                retValue = Math.max( d, t );
                retValue = Math.max( retValue, c );
                retValue = Math.max( retValue, e );
                break;
        }

        return retValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Absent parts print as "null" through StringBuffer.append, so a ternary without else
        // prints as IF(a,b,null).
        switch( branchType ) {
            case TERNARY_IF:
                return new StringBuffer( "IF(" ).append( condition ).append( "," ).append( thenExpr ).append( "," )
                        .append( elseExpr ).append( ")" ).toString();
            case SELECT:
                // Each case prints as a condition,result pair, with "null" standing in for a
                // missing entry on either side.
                int cSize = conditions.length > results.length ? conditions.length : results.length;
                StringBuffer sb = new StringBuffer();
                sb.append( "SELECT(" ).append( condition );
                for( int i = 0; i < cSize; i++ ) {
                    if( i > 0 ) {
                        sb.append( ',' );
                    }
                    if( i < conditions.length && conditions[i] != null ) {
                        sb.append( conditions[i] );
                    } else {
                        sb.append( "null" );
                    }
                    sb.append( ',' );
                    if( i < results.length && results[i] != null ) {
                        sb.append( results[i] );
                    } else {
                        sb.append( "null" );
                    }
                }
                sb.append( ")" );
                return sb.toString();
            case MULTIIF:
                cSize = conditions.length > results.length ? conditions.length : results.length;
                sb = new StringBuffer();
                // With conditions a, b and results 1, 2 this produces "MULTIIF (a,1,b,2)".
                sb.append( "MULTIIF (" );
                for( int i = 0; i < cSize; i++ ) {
                    if( i > 0 ) {
                        sb.append( ',' );
                    }
                    if( i < conditions.length && conditions[i] != null ) {
                        sb.append( conditions[i] );
                    } else {
                        sb.append( "null" );
                    }
                    sb.append( ',' );
                    if( i < results.length && results[i] != null ) {
                        sb.append( results[i] );
                    } else {
                        sb.append( "null" );
                    }
                }
                sb.append( ")" );
                return sb.toString();
        }
        // For an unknown branch type the default Object string is returned.
        return super.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toSql( FormulaEngine engine, Database connection, boolean allowJoin, boolean scopeNeeded )
            throws ReportException {
        switch( branchType ) {
            case TERNARY_IF:
                // The condition and then SQL are built before the else check, so errors from those
                // calls take precedence over the missing-else error.
                String scond = condition.toSql( engine, connection, allowJoin, false );
                String sthen = thenExpr.toSql( engine, connection, allowJoin, false );
                if( elseExpr == null ) {
                    throw FormulaErrors.notExecutableOnDatabase();
                }
                String selse = elseExpr.toSql( engine, connection, allowJoin, false );
                // Only when both branches are of type 8 can the ternary be written as pure boolean
                // logic: for condition c, then t and else e the result is ((c AND t) OR ( NOT c
                // AND e)).
                if( elseExpr.getValueType( engine ) == 8
                        && thenExpr.getValueType( engine ) == 8 ) {
                    return new StringBuffer( "((" ).append( scond ).append( " AND " ).append( sthen ).append( ")" )
                            .append( " OR ( NOT " ).append( scond ).append( " AND " ).append( selse ).append( "))" )
                            .toString();
                }
                throw new ReportException(
                        ">If Then Else< is only executeable on Database if it return a Boolean. Formula will be validated after fetching data.",
                        -150 );
            case SELECT:
                // SELECT and multi-if have no SQL translation and always throw.
                throw FormulaErrors.notExecutableOnDatabase();
            case MULTIIF:
                throw FormulaErrors.notExecutableOnDatabase();
        }
        throw FormulaErrors.notExecutableOnDatabase();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Expression optimize( FormulaEngine engine ) throws ReportException {
        switch( branchType ) {
            case TERNARY_IF:
                if( condition != null ) {
                    // Children are replaced in place by their optimized forms before any folding
                    // of this node.
                    condition = condition.optimize( engine );
                }
                if( thenExpr != null ) {
                    thenExpr = thenExpr.optimize( engine );
                }
                if( elseExpr != null ) {
                    elseExpr = elseExpr.optimize( engine );
                }
                try {
                    // A constant guard collapses the node to one branch: a FormulaValue guard
                    // evaluating to TRUE returns thenExpr, and one evaluating to FALSE returns
                    // elseExpr.
                    if( ( condition instanceof FormulaValue ) ) {
                        Object b = ( (FormulaValue)condition ).eval( engine );
                        if( b.equals( Boolean.TRUE ) ) {
                            return thenExpr;
                        }
                        if( b.equals( Boolean.FALSE ) ) {
                            return elseExpr;
                        }
                    }
                } catch( Exception ex ) {
                    // Any exception while evaluating the constant guard leaves this node in place
                    // instead of failing the optimization.
                    return this;
                }
                break;
            case SELECT:
                // No break ends this case, so after the selector, results and default, the SELECT
                // form continues into the multi-if steps, which is where its case conditions get
                // optimized.
                if( condition != null ) {
                    condition = condition.optimize( engine );
                }
                for( int i = 0; i < results.length; i++ ) {
                    if( results[i] != null ) {
                        results[i] = results[i].optimize( engine );
                    }
                }
                if( defaultExpr != null ) {
                    defaultExpr = defaultExpr.optimize( engine );
                }
            case MULTIIF:
                for( int i = 0; i < conditions.length; i++ ) {
                    if( conditions[i] != null ) {
                        conditions[i] = conditions[i].optimize( engine );
                    }
                }
                for( int i = 0; i < results.length; i++ ) {
                    if( results[i] != null ) {
                        results[i] = results[i].optimize( engine );
                    }
                }
                if( defaultExpr != null ) {
                    defaultExpr = defaultExpr.optimize( engine );
                }
        }

        // Returned for SELECT, for multi-if, and for a ternary whose guard is not constant or not
        // a Boolean.
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferencing( FormulaEngine engine, FormulaField field, ReportContext context )
            throws ReportException {
        // Referencing is passed to every child that is present, whatever the branch type, skipping
        // null fields and null array entries.
        if( condition != null ) {
            condition.setReferencing( engine, field, context );
        }
        if( thenExpr != null ) {
            thenExpr.setReferencing( engine, field, context );
        }
        if( elseExpr != null ) {
            elseExpr.setReferencing( engine, field, context );
        }
        if( conditions != null ) {
            for( int i = 0; i < conditions.length; i++ ) {
                if( conditions[i] != null ) {
                    conditions[i].setReferencing( engine, field, context );
                }
            }
        }
        if( results != null ) {
            for( int i = 0; i < results.length; i++ ) {
                if( results[i] != null ) {
                    results[i].setReferencing( engine, field, context );
                }
            }
        }
        if( defaultExpr != null ) {
            defaultExpr.setReferencing( engine, field, context );
        }
    }

    /**
     * @param cond Condition
     */
    final void setCondition( Expression cond ) {
        this.condition = cond;
    }

    /**
     * @param thenE term if condition is true. If there is no result expression null will be returned.
     */
    final void setThenExpr( Expression thenE ) {
        this.thenExpr = thenE;
    }

    /**
     * @param elseE The term if condition is false.
     */
    final void setElseExpr( Expression elseE ) {
        this.elseExpr = elseE;
    }

    /**
     * @param conditions The list of all conditions in the select or the multi if statement.
     */
    final void setConditions( Expression[] conditions ) {
        // Conditions and results are parallel: results[i] belongs to conditions[i], and the two
        // arrays may differ in length.
        this.conditions = conditions;
    }

    /**
     * @return Returns the conditions.
     */
    final Expression[] getConditions() {
        // The array itself is returned, so changes to it affect this node.
        return conditions;
    }

    /**
     * @param results The list of all term statement in the select or multi if branching.
     */
    final void setResults( Expression[] results ) {
        this.results = results;
    }

    /**
     * @return Returns the results.
     */
    final Expression[] getResults() {
        return results;
    }

    /**
     * @param defaultExpr The default expression of the whole select of multi if branching.
     */
    final void setDefaultExpr( Expression defaultExpr ) {
        // Used by SELECT and multi-if only when no case matches.
        this.defaultExpr = defaultExpr;
    }
}
