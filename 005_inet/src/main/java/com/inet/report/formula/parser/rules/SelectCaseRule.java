/*
 * Parses a Select Case statement into a SelectNode made of a selector value, any number of Case
 * clauses and a closing End Select. A clause is either a list of values separated by token type
 * 44, followed by token type 59 or 58 and a body, or a single Case Else body. Values are gathered
 * per clause and flattened at the end into two parallel arrays, so each value is paired with the
 * body of its clause. The selector's ParseResult is reused as the returned result.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.ExpressionNode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.TokenRange;
import com.inet.report.formula.ast.SelectNode;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.List;

public class SelectCaseRule extends ParseRule
{

    @Override
    public ParseResult parse( int i, ParserContext cntxt ) throws FormulaException
    {
        List<Token> th = cntxt.getTokens();
        int pos = i;

        if( th.get( pos ).getType() == 410 )
        {// Select
            pos++;
            // The pos-- below steps back so the error points at the token that is not Case.
            if( th.get( pos++ ).getType() != 411 )
            {// case
                pos--;
                throw ParseErrors.create( ReportErrorCode.KeywordRequired, true, th.get( pos ), new Object[] { "case" } );
            }

            // Stays true until a case body or the Case Else body yields a node; if none does, the
            // result carries a null node.
            boolean skipped = true;

            SelectNode ast = new SelectNode( SelectNode.SelectType.SELECT );
            /**
             * number of values registered for select/case
             */
            int valueCount = 0;
            boolean hadElse = false;
            // the cases must be split up into 'value-expression' pairs
            ArrayList<ArrayList<ExpressionNode>> cases = new ArrayList<ArrayList<ExpressionNode>>();
            ArrayList<ExpressionNode> expressions = new ArrayList<ExpressionNode>();
            // The selector is parsed by ParseRules2.comparisonRule, while case values use
            // ParseRules2.valueRule.
            ParseResult ca = ParseRules2.comparisonRule.parse( pos, cntxt );
            if( ca == null )
            {
                throw ParseErrors.create( ReportErrorCode.ValueRequired, true, th.get( pos ), new Object[0] );
            }
            pos += ca.getTokenCount();
            pos = skipLinebreaks( pos, cntxt );
            Token skip = th.get( pos );
            // Each pass handles one clause that starts at a 411 token. continue re-enters the
            // switch with the token after the clause, and any other token ends the clause list.
            loop: while( true )
            {
                switch( skip.getType() )
                {
                    case 411:// case
                        pos++;
                        // it is either an expression or a value that needs to be parsed.
                        // parse from the current position
                        // in both cases the position has to be incremented!

                        if( th.get( pos ).getType() == 402 )
                        {
                            ////////////////////////
                            // else keyword
                            ////////////////////////
                            if( hadElse )
                            {
                                throw ParseErrors.create( ReportErrorCode.CaseElseOnlyOnce, false, th.get( pos ), new Object[0] );
                            }
                            pos++;
                            pos = skipLinebreaks( pos, cntxt );
                            ParseResult single = ParseRules2.expressionRule.parse( pos, cntxt );
                            if( single == null )
                            {
                                throw ParseErrors.create( ReportErrorCode.ExpressionRequired, true, th.get( pos ), new Object[0] );
                            }
                            pos += single.getTokenCount();
                            if( single.getNode() != null )
                            {
                                ast.setElse( single.getNode() );
                                skipped = false;
                            }
                            hadElse = true;
                        }
                        else
                        // no else token -> could be a comparison or just a value as 'case' value.
                        {
                            ArrayList<ExpressionNode> vals = new ArrayList<ExpressionNode>();

                            // The first value of a clause is required and reports ValueRequired
                            // when missing; a missing value after a 44 token reports
                            // BoolExpressionRequired instead.
                            ParseResult a = ParseRules2.valueRule.parse( pos, cntxt );
                            if( a == null )
                            {
                                throw ParseErrors.create( ReportErrorCode.ValueRequired, true, th.get( pos ), new Object[0] );
                            }
                            pos += a.getTokenCount();
                            vals.add( a.getNode() );
                            valueCount++;
                            skip = th.get( pos );
                            while( skip.getType() == 44 )
                            {
                                pos++;
                                a = ParseRules2.valueRule.parse( pos, cntxt );
                                if( a == null )
                                {
                                    throw ParseErrors.create( ReportErrorCode.BoolExpressionRequired, false, th.get( pos ), new Object[0] );
                                }
                                pos += a.getTokenCount();
                                vals.add( a.getNode() );
                                valueCount++;
                                skip = th.get( pos );
                            }
                            // The values must be followed by token type 59 or 58, and
                            // skipLinebreaks starts from that token, so the body comes after it.
                            if( skip.getType() == 59 || skip.getType() == 58 )
                            {
                                int start = skipLinebreaks( pos, cntxt );
                                ParseResult single = ParseRules2.expressionRule.parse( start, cntxt );
                                if( single == null )
                                {
                                    throw ParseErrors.create( ReportErrorCode.ExpressionRequired, true, th.get( start ), new Object[0] );
                                }
                                pos = start + single.getTokenCount();
                                // A clause whose body yields no node is dropped with its values,
                                // although those values have already been added to valueCount.
                                if( single.getNode() != null )
                                {
                                    skipped = false;
                                    cases.add( vals );
                                    expressions.add( single.getNode() );
                                }
                            }
                            else
                            {
                                throw ParseErrors.create( ReportErrorCode.LinebreakRequired, true, th.get( pos ), new Object[0] );
                            }
                        }
                        skip = th.get( pos );
                        continue;
                    default:
                    {
                        break loop;
                    }
                }
            }
            // The last consumed token, the one just before the end keyword, must be of type 59 or
            // 58.
            if( th.get( pos - 1 ).getType() != 59 && th.get( pos - 1 ).getType() != 58 )
            {
                throw ParseErrors.create( ReportErrorCode.LinebreakRequired, true, th.get( pos ), new Object[0] );
            }

            // Tokens 404 and then 410 must follow; each failure steps pos back so the error points
            // at the token that did not match.
            if( th.get( pos++ ).getType() == 404 )
            {
                if( th.get( pos++ ).getType() == 410 )
                {
                    // End keyword
                }
                else
                {
                    pos--;
                    throw ParseErrors.create( ReportErrorCode.KeywordRequired, true, th.get( pos ), new Object[] { "end select" } );
                }
            }
            else
            {
                pos--;
                throw ParseErrors.create( ReportErrorCode.KeywordRequired, true, th.get( pos ), new Object[] { "end select" } );
            }
            ast.setSelector( ca.getNode() );
            // valueCount only decides whether the arrays are set and sizes the lists; the
            // flattening walks only the kept clauses. Example: clauses 1, 2 -> A and 3 -> B give
            // values [1, 2, 3] and expressions [A, A, B].
            if( valueCount > 0 )
            {
                ArrayList<ExpressionNode> vals = new ArrayList<ExpressionNode>( valueCount );
                ArrayList<ExpressionNode> cas = new ArrayList<ExpressionNode>( valueCount );
                ExpressionNode fs;
                for( int x = 0; x < expressions.size(); x++ )
                {
                    fs = expressions.get( x );
                    for( ExpressionNode ft : cases.get( x ) )
                    {
                        vals.add( ft );
                        cas.add( fs );
                    }
                }
                ExpressionNode[] val = vals.toArray( new ExpressionNode[vals.size()] );
                ExpressionNode[] expr = cas.toArray( new ExpressionNode[cas.size()] );
                ast.setCaseValues( val );
                ast.setCaseExpressions( expr );
            }

            // pos - i counts every token from Select to the closing 410 token.
            if( skipped )
            {
                ca.set( pos - i, null );
            }
            else
            {
                ast.setTokenRange( new TokenRange( th.get( i ), th.get( pos - 1 ) ) );
                ca.set( pos - i, ast );
            }
            return ca;
        }
        return null;
    }

}
