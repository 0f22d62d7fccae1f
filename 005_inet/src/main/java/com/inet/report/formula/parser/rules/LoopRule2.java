/*
 * Parses three loop forms into a LoopStatement: Do with a while or until condition before the
 * body, Do with the condition after the body, and While ... Wend. The loop kind is 0 for a leading
 * while, 1 for a leading until, 2 and 3 for a trailing while and until, and 0 for While ... Wend,
 * which therefore gets the same kind and LoopType as a leading Do While. Bodies come from
 * ParseRules2.expressionRule and conditions from ParseRules2.comparisonRule, and the ParseResult
 * of one of them is reused for the whole statement.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.TokenRange;
import com.inet.report.formula.ast.LoopStatement;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parses Do ... Loop and While ... Wend. Each loop statement is pushed onto the context's loop
 * stack before its body is parsed, and popped again once the loop has been parsed.
 */
public class LoopRule2 extends ParseRule
{
    @Override
    public ParseResult parse( int i, ParserContext cntxt ) throws FormulaException
    {
        List<Token> th = cntxt.getTokens();
        int pos = i;
        Token t = th.get( pos++ );
        int type = t.getType();
        switch( type )
        {
            case 422:
            {// Do
                LoopStatement ast = new LoopStatement( LoopStatement.LoopType.DO, t.getPosition() );
                cntxt.getLoopStack().push( ast );
                t = th.get( pos );
                // A Do that is not directly followed by token type 430 or 431 has its condition
                // after the body.
                if( t.getType() != 430 && t.getType() != 431 )
                {
                    // condition after the loop body
                    int start = skipLinebreaks( pos, cntxt );
                    // The body is parsed first, starting at the index that skipLinebreaks returns.
                    ParseResult ca = ParseRules2.expressionRule.parse( start, cntxt );
                    if( ca == null )
                    {
                        throw ParseErrors.create( ReportErrorCode.ExpressionRequired, true, th.get( start ), new Object[0] );
                    }
                    start += ca.getTokenCount();
                    if( th.get( start++ ).getType() != 432 )
                    {
                        // The index is stepped back so the error points at the token that failed
                        // the check, not the one after it.
                        start--;
                        throw ParseErrors.create( ReportErrorCode.KeywordRequired, true, th.get( start ), new Object[] { "loop" } );
                    }
                    t = th.get( start++ );
                    if( t.getType() != 430 && t.getType() != 431 )
                    {
                        start--;
                        throw ParseErrors.create( ReportErrorCode.KeywordRequired, true, th.get( start ), new Object[] { "while / until" } );
                    }
                    // while, until
                    ast.setLoopKind( t.getType() == 430 ? 2 : 3 );
                    // Example, with skipLinebreaks leaving the index unchanged: Do, a 3-token
                    // body, 432, 430 and a 2-token condition take start through i + 1, i + 4, i +
                    // 5, i + 6 and finally i + 8, so the statement consumes 8 tokens.
                    ParseResult corr = ParseRules2.comparisonRule.parse( start, cntxt );
                    if( corr == null )
                    {
                        throw ParseErrors.create( ReportErrorCode.BoolExpressionRequired, false, th.get( start ), new Object[0] );
                    }
                    start += corr.getTokenCount();
                    // When the body yields no node, the tokens are still consumed but the result
                    // carries a null node, so the loop statement is left out of the tree.
                    if( ca.getNode() != null )
                    {
                        ast.setBody( ca.getNode() );
                        ast.setCondition( corr.getNode() );
                        // The condition's ParseResult is reused as the result for the whole loop.
                        corr.set( start - i, ast );
                        ast.setTokenRange( new TokenRange( th.get( i ), th.get( start - 1 ) ) );
                    }
                    else
                    {
                        corr.set( start - i, null );
                    }
                    cntxt.getLoopStack().pop();
                    return corr;
                }
                // condition before the loop body
                pos++;
                if( t.getType() == 430 )
                {
                    ast.setLoopKind( 0 );
                }
                else
                {
                    ast.setLoopKind( 1 );
                }
                ParseResult corr = ParseRules2.comparisonRule.parse( pos, cntxt );
                if( corr == null )
                {
                    throw ParseErrors.create( ReportErrorCode.BoolExpressionRequired, false, th.get( pos ), new Object[0] );
                }
                // The body starts at the index skipLinebreaks returns for the position after the
                // condition's tokens.
                int start = skipLinebreaks( pos + corr.getTokenCount(), cntxt );
                ParseResult ca = ParseRules2.expressionRule.parse( start, cntxt );
                if( ca == null )
                {
                    throw ParseErrors.create( ReportErrorCode.ExpressionRequired, true, th.get( start ), new Object[0] );
                }
                start += ca.getTokenCount();
                t = th.get( start++ );
                // Only a token of type 432 ends this form; the empty branch lets it pass, and any
                // other token is an error.
                if( t.getType() == 432 )
                {}
                else
                {
                    start--;
                    throw ParseErrors.create( ReportErrorCode.KeywordRequired, true, th.get( start ), new Object[] { "loop" } );
                }
                if( ca.getNode() != null )
                {
                    ast.setBody( ca.getNode() );
                    ast.setCondition( corr.getNode() );
                    ast.setTokenRange( new TokenRange( th.get( i ), th.get( start - 1 ) ) );
                    corr.set( start - i, ast );
                }
                else
                {
                    corr.set( start - i, null );
                }
                cntxt.getLoopStack().pop();
                return corr;
            }
            case 430:
            {// While ... Wend
                // The condition is parsed right after the While token, before the body.
                LoopStatement ast = new LoopStatement( LoopStatement.LoopType.DO, t.getPosition() );
                cntxt.getLoopStack().push( ast );
                ParseResult ca = ParseRules2.comparisonRule.parse( pos, cntxt );
                if( ca == null )
                {
                    throw ParseErrors.create( ReportErrorCode.BoolExpressionRequired, false, th.get( pos ), new Object[0] );
                }
                pos = skipLinebreaks( pos + ca.getTokenCount(), cntxt );
                ParseResult corr = ParseRules2.expressionRule.parse( pos, cntxt );
                if( corr == null )
                {
                    throw ParseErrors.create( ReportErrorCode.ExpressionRequired, true, th.get( pos ), new Object[0] );
                }
                pos += corr.getTokenCount();
                // Token type 433 must follow the body.
                if( th.get( pos++ ).getType() != 433 )
                {
                    pos--;
                    throw ParseErrors.create( ReportErrorCode.KeywordRequired, true, th.get( pos ), new Object[] { "wend" } );
                }
                if( corr.getNode() != null )
                {
                    ast.setLoopKind( 0 );
                    ast.setBody( corr.getNode() );
                    ast.setCondition( ca.getNode() );
                    // In this form the condition's result carries the statement, while the body's
                    // result only supplies its node.
                    ca.set( pos - i, ast );
                    ast.setTokenRange( new TokenRange( th.get( i ), th.get( pos - 1 ) ) );
                }
                else
                {
                    ca.set( pos - i, null );
                }
                cntxt.getLoopStack().pop();
                return ca;
            }
            default:
        }
        return null;
    }

}
