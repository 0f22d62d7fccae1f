/*
 * Parses a bracketed index: a token of type 91, a subscript from ExpressionRules.subscriptRule,
 * and a closing token of type 93. The inner formula is returned as it is, with no wrapping node;
 * only its count grows to cover both brackets. Any other first token gives null.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Rule for index expressions like [x]
 */
public class IndexRule extends Rule
{

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int offset, ParseContext context ) throws FormulaException
    {
        List<Token> tokens = context.getTokens();
        Token tToken = tokens.get( offset );
        if( tToken.getType() == 91 )
        {
            int nextPos = offset + 1;
            ParseResult indexRes = ExpressionRules.subscriptRule.parse( nextPos, context );
            if( indexRes == null )
            {
                throw FormulaParserException.create( "RangeIndexRequired", true, tokens.get( nextPos ) );
            }
            nextPos += indexRes.getKind();
            if( tokens.get( nextPos ).getType() != 93 )
            {
                // The expected token's text comes from the context's syntax, so the message shows
                // the closing token as that syntax writes it.
                throw FormulaParserException.create( "TokenMismatch", false, tokens.get( nextPos ),
                                                     new Object[] { context.getSyntax().getTokenText( 93 ) } );
            }
            // nextPos is on the closing token, so + 1 includes it: [x] at offset 0 with a
            // one-token x gives nextPos 2 and a count of 3.
            indexRes.update( nextPos - offset + 1, indexRes.getFormula() );
            return indexRes;
        }
        return null;
    }

}
