/*
 * Parses an expression that starts with a token of type 263, which becomes a ConstantNode of kind
 * 11. Each further match of ParseRules2.operatorRule right after it wraps the tree built so far in
 * an OperatorExpression of type 134, so the matches nest from left to right. The result counts
 * every consumed token.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.TokenRange;
import com.inet.report.formula.ast.ConstantNode;
import com.inet.report.formula.ast.OperatorExpression;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;

import java.util.List;

public class AndRule extends ParseRule
{

    @Override
    public ParseResult parse( int i, ParserContext cntxt ) throws FormulaException
    {
        List<Token> th = cntxt.getTokens();
        Token t = th.get( i );
        if( t.getType() == 263 )
        {
            ParseResult ast = new ParseResult( 1, new ConstantNode( t.getText(), 11, t.getPosition() ) );
            int start = i;
            ParseResult ca;
            i++;
            // Example: one 263 token followed by matches of 2 and 3 tokens gives counts 1, then 3,
            // then 6. i - start is the running total, and the token range runs from the 263 token
            // to the last consumed token.
            while( (ca = ParseRules2.operatorRule.parse( i, cntxt )) != null )
            {
                i += ca.getTokenCount();
                ast.set( i - start, new OperatorExpression( 134, ca.getNode(), ast.getNode(), new TokenRange( th.get( start ), th.get( i - 1 ) ) ) );
            }
            return ast;
        }
        return null;
    }
}
