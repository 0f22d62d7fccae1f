/*
 * Turns one token of type 300 into a SummaryNode named by its text and registers it with the
 * context's profile. It then wraps it in a BinaryNode built with 134 for each suffix accepted by
 * ParseRules.argumentRule. Any other token gives null.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.BinaryNode;
import com.inet.report.formula.ast.SummaryNode;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Recognizes a token that creates a {@link SummaryNode}, followed by any number of argument suffixes.
 *
 */
public class ListLiteralRule extends ParseRule {

    @Override
    public ParseResult parse( int i, ParserContext c ) throws FormulaException {
        List<Token> list = c.getTokens();
        int position = i;

        Token token = list.get( i );
        if( token.getType() == 300 ) {
            SummaryNode expr = new SummaryNode( token.getText(), token.getPosition() );
            // Registration happens as soon as the token matches, before any suffix is parsed, so
            // an exception from argumentRule leaves the summary already registered.
            c.getProfile().registerSummary( expr );
            ParseResult res = new ParseResult( 1, expr );
            i++;
            ParseResult arg;

            while( ( arg = ParseRules.argumentRule.parse( i, c ) ) != null ) {
                i += arg.getType();
                res.set( i - position, new BinaryNode( 134, arg.getValue(), res.getValue(), new SourcePosition( list.get( position ), list.get( i - 1 ) ) ) );
            }
            return res;
        }

        return null;
    }

}
