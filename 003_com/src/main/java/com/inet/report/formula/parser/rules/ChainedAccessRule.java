/*
 * Parses a type 263 token into a ConstantFormula of kind 11 and wraps it in one Operation of type
 * 134 for each suffix that ParserRules.memberAccessRule accepts after it. Returns null without
 * consuming anything when the first token has another type.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.ConstantFormula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Operation;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;

import java.util.List;

/**
 * A variable followed by any number of chained access suffixes.
 */
public class ChainedAccessRule extends ParseRule {
    @Override
    public ParseResult parse( int index, ParseContext context ) throws FormulaException {
        List<ParserToken> tokens = context.getTokens();
        ParserToken t = tokens.get( index );

        if ( t.getType() != 263 ) {
            return null;
        }
        ParseResult result = new ParseResult( 1, new ConstantFormula( t.getContent(), 11, t.getPosition() ) );
        ParseResult right = null;
        int i = index + 1;
        // each access suffix wraps the formula parsed so far
        while ( ( right = ParserRules.memberAccessRule.parse( i, context ) ) != null ) {
            // For suffixes of 3 and 2 tokens after the name, i moves to index + 4 and then to
            // index + 6. That gives lengths 4 and 6, and the second span ends at token index + 5.
            i += right.getPosition();
            result.update( i - index, new Operation( 134, right.getFormula(), result
                    .getFormula(), new SourceSpan( tokens.get( index ), tokens.get( i - 1 ) ) ) );
        }
        return result;
    }
}
