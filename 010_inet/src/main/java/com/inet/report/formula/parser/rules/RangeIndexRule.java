/*
 * Parses a bracketed range index, '[' expression ']', and returns the inner expression's value
 * with a count that includes both brackets; the brackets add no node.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

public class RangeIndexRule extends ParseRule {

    @Override
    public ParseResult parse( int pos, ParseContext context ) throws FormulaException {
        List<Token> tokens = context.getTokens();
        if( tokens.get( pos ).getType() == '[' ) {
            final int start = pos;
            pos++;
            ParseResult parse = RuleRegistry.expressionRule.parse( pos, context );
            if( parse == null ) {
                throw FormulaParserException.create( ErrorCode.RangeIndexRequired, true, tokens.get( pos ) );
            }
            pos += parse.getValueType();
            Token token = tokens.get( pos );
            if( token.getType() != ']' ) {
                throw FormulaParserException.create( ErrorCode.TokenMismatch, false, token, new Object[]{
                        context.getLexer().getTokenName( ']' ) } );
            }
            // Example: [ 5 ] starting at 0 moves pos to 1, then 2 after a one-token expression,
            // where ']' is found; the count is 2 - 0 + 1 = 3.
            parse.set( pos - start + 1, parse.getValue() );
            return parse;
        }
        return null;
    }

}
