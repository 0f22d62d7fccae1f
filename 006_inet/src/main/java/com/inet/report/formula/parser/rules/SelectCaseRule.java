/*
 * Parses a select construct: 410 and 411, a selector parsed with fullExpressionRule, clauses that
 * each start with 411, and the closing pair 404 and 410. A clause is either 402 with a statement
 * block, allowed once, or a comma-separated list of values, a 59 or 58 token and then a block.
 * Values are grouped per clause while parsing and afterwards flattened into two parallel arrays on
 * the SelectNode. Clauses whose block has a null value are dropped. When no block at all yields a
 * value, the selector's reused ParseResult carries null but still counts every token.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.SelectNode;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Recognizes a SELECT ... CASE ... END SELECT expression.
 *
 */
public class SelectCaseRule extends ParseRule {

    @Override
    public ParseResult parse( int i, ParserContext c ) throws FormulaException {
        List<Token> list = c.getTokens();

        int n = i;
        if( ( list.get( i ) ).getType() == 410 ) { // SELECT
            i++;
            // Stays true until some case block or else block yields a non-null value; the selector
            // does not count.
            boolean isEmpty = true;
            // The token after 410 is stepped past whether or not it matches, so the error below
            // reports it at i - 1.
            if( ( list.get( i++ ) ).getType() == 411 ) { // CASE
                SelectNode expr = new SelectNode( SelectNode.Kind.SELECT );
                boolean hasElse = false;
                // Counts every parsed value, including values of clauses later dropped for an
                // empty block. It is used only as a capacity and as a zero check.
                int totalValues = 0;
                // Entry k holds the values of one kept clause and matches entry k of caseResults.
                ArrayList<ArrayList> caseValueLists = new ArrayList<>();
                ArrayList<Evaluable> caseResults = new ArrayList<>();
                ParseResult res = ParseRules.fullExpressionRule.parse( i, c );
                if( res == null ) {
                    throw FormulaParserException.create( ReportErrorCode.ValueRequired, true, list.get( i ) );
                }

                // i is moved past the selector with skipLineBreaks, so the first clause's 411 is
                // looked for at i.
                i = skipLineBreaks( i + res.getType(), c );

                // The loop runs only while the current token is 411; each pass ends with i just
                // after the clause's block.
                while( ( list.get( i ) ).getType() == 411 ) { // CASE
                    i++;
                    if( ( list.get( i ) ).getType() == 402 ) { // ELSE
                        // A second 402 clause throws CaseElseOnlyOnce. The code does not require
                        // the else clause to come last.
                        if( hasElse ) {
                            throw FormulaParserException.create( ReportErrorCode.CaseElseOnlyOnce, false, list.get( i ) );
                        }

                        i++;
                        i = skipLineBreaks( i, c );
                        ParseResult caseValueList = ParseRules.expressionRule.parse( i, c );
                        if( caseValueList == null ) {
                            throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, list.get( i ) );
                        }

                        i = i + caseValueList.getType();
                        if( caseValueList.getValue() != null ) {
                            expr.setElseBranch( caseValueList.getValue() );
                            isEmpty = false;
                        }

                        hasElse = true;
                    } else {
                        ArrayList list3 = new ArrayList(); // our case list

                        ParseResult value;
                        // Each value is parsed with valueRule rather than fullExpressionRule, so a
                        // value ends where valueRule stops.
                        if( ( value = ParseRules.valueRule.parse( i, c ) ) == null ) {
                            throw FormulaParserException.create( ReportErrorCode.ValueRequired, true, list.get( i ) );
                        }

                        i = i + value.getType();
                        list3.add( value.getValue() );
                        ++totalValues;
                        // A value is required after each type 44 token; a missing one throws
                        // BoolExpressionRequired.
                        while( ( list.get( i ) ).getType() == 44 ) { // ,
                            i++;
                            if( ( value = ParseRules.valueRule.parse( i, c ) ) != null ) {
                                i += value.getType();
                                list3.add( value.getValue() );
                                ++totalValues;
                            } else {
                                throw FormulaParserException.create( ReportErrorCode.BoolExpressionRequired, false, list.get( i ) );
                            }
                        }
                        if( ( list.get( i ) ).getType() == 59 || ( list.get( i ) ).getType() == 58 ) { // \n or :
                            i = skipLineBreaks( i, c );
                            ParseResult caseExpr = ParseRules.expressionRule.parse( i, c );
                            if( caseExpr == null ) {
                                throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, list.get( i ) );
                            }
                            i += caseExpr.getType();
                            // An empty block drops this clause's values as well as its result, so
                            // both lists stay aligned.
                            if( caseExpr.getValue() != null ) {
                                isEmpty = false;
                                caseValueLists.add( list3 );
                                caseResults.add( caseExpr.getValue() );
                            }
                        } else {
                            throw FormulaParserException.create( ReportErrorCode.LinebreakRequired, true, list.get( i ) );
                        }

                    }
                }

                // After the loop, i - 1 is the last token consumed. It must be 59 or 58 before the
                // closing keywords are checked.
                if( ( list.get( i - 1 ) ).getType() != 59 && ( list.get( i - 1 ) ).getType() != 58 ) {
                    throw FormulaParserException.create( ReportErrorCode.LinebreakRequired, true, list.get( i ) );
                }

                // Each check steps i. If the first token is not 404 the second is not read, so i -
                // 1 is always the token that failed.
                if( ( list.get( i++ ) ).getType() == 404 && ( list.get( i++ ) ).getType() == 410 ) { // END SELECT
                    expr.setSelector( res.getValue() );
                    // build flat case values/results from grouped lists
                    if( totalValues > 0 ) {
                        ArrayList<Evaluable> flatValues = new ArrayList<>( totalValues );
                        ArrayList<Evaluable> flatResults = new ArrayList<>( totalValues );
                        for( int ci = 0; ci < caseResults.size(); ci++ ) {
                            Evaluable result = caseResults.get( ci );
                            for( Object o : caseValueLists.get( ci ) ) {
                                flatValues.add( (Evaluable) o );
                                flatResults.add( result );
                            }
                        }
                        expr.setCaseValues( flatValues.toArray( new Evaluable[flatValues.size()] ) );
                        expr.setCaseResults( flatResults.toArray( new Evaluable[flatResults.size()] ) );
                    }
                    // The count i - n still covers the whole construct, so the caller skips it
                    // even though no node is produced.
                    if( isEmpty ) {
                        res.set( i - n, null );
                    } else {
                        expr.setPosition( new SourcePosition( list.get( n ), list.get( i - 1 ) ) );
                        res.set( i - n, expr );
                    }
                    return res;
                } else {
                    throw FormulaParserException.create( ReportErrorCode.KeywordRequired, true, list.get( i - 1 ), "end select" );
                }
            } else {
                throw FormulaParserException.create( ReportErrorCode.KeywordRequired, true, list.get( i - 1 ), "case" );
            }
        }

        return null;
    }
}
