/*
 * Turns one token of type 263 into a Constant built from its text and 11. It then folds each
 * argument suffix accepted by ParseRules.argumentRule into a BinaryNode built with 134, which
 * wraps the expression so far. Any other token gives null, so the caller can try another rule.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.BinaryNode;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Recognizes a token that creates a {@link Constant}, followed by any number of argument suffixes.
 *
 */
public class CollectionLiteralRule extends ParseRule {

    @Override
    public ParseResult parse( int i, ParserContext c ) throws FormulaException {
        List<Token> list = c.getTokens();
        int position = i;

        Token token = list.get( i );
        if( token.getType() == 263 ) {
            ParseResult res = new ParseResult( 1, new Constant( token.getText(), 11, token.getPosition() ) );
            i++;
            ParseResult arg;

            while( ( arg = ParseRules.argumentRule.parse( i, c ) ) != null ) {
                i += arg.getType();
                // The count and the span are recomputed after each suffix. They run from the
                // literal token to the last token of the latest suffix.
                res.set( i - position, new BinaryNode( 134, arg.getValue(), res.getValue(), new SourcePosition( list.get( position ), list.get( i - 1 ) ) ) );
            }
            return res;
        }

        return null;
    }

}
