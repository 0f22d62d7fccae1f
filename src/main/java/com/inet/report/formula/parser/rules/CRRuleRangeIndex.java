/*
 * Parses a bracketed range index: a '[' token, a range expression from the range rule, and a
 * closing ']' token. The result carries only the inner range's evaluable, with its match length
 * widened to cover both brackets; other start tokens return null.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Rule for a range index "[ ... ]"
 */
public class CRRuleRangeIndex extends RuleBase {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue( int position, ParserContext context ) throws FormulaException {
        List<Token> tokens = context.getTokenList();

        Token token = tokens.get( position );
        if( token.getType() == 91 ) {
            int length = position + 1;
            ParserReturnValue range = CrystalRuleSet.RULE_RANGE.getParsedValue( length, context );
            if( range == null ) {
                // Anything after the opening bracket that the range rule cannot parse is reported
                // at that token.
                throw FormulaParserException.create( ErrorCode.RangeIndexRequired, true, tokens.get( length ) );
            }
            length += range.getMatchLength();
            token = tokens.get( length );
            if( token.getType() != 93 ) {
                throw FormulaParserException.create( ErrorCode.TokenMismatch, false, token, context.getUsedLexer().getTokenName( 93 ) );
            }
            // length points at the closing bracket, so the match is length - position + 1; one
            // range token between the brackets gives 3. The evaluable is kept as it is.
            range.modify( length - position + 1, range.getEvaluable() );
            return range;
        }
        return null;
    }

}
