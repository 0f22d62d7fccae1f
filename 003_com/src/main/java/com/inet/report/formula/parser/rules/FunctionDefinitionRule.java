/*
 * Parses a complete formula and checks that nothing follows it. When the current function has a
 * name, the body must be enclosed by a header parsed by the function header rule and by the
 * closing keywords "end function". The header and a non-null body are combined into a
 * CompoundFormula, header first. The returned consumed count is always the body's own count;
 * header and closing keywords are tracked only through the local cursor.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.CompoundFormula;
import com.inet.report.formula.FormulaCalendar;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.FunctionCall;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Parses a complete formula, enclosed in a function definition if the current function has a name.
 */
public class FunctionDefinitionRule extends ParseRule {

    /**
     * Constructs a new rule.
     */
    public FunctionDefinitionRule() {
    }

    /**
     * @see com.inet.report.formula.parser.rules.ParseRule#parse(int,
     *      com.inet.report.formula.parser.ParseContext)
     */
    @Override
    public ParseResult parse( int pos, ParseContext context ) throws FormulaException {
        List<ParserToken> tokens = context.getTokens();
        FunctionCall function = null;
        // A named current function switches on both the header check and the "end function" check.
        boolean expectConclusion = context.getCurrentFunction().getFunctionName() != null;
        int posi = pos;
        ParserToken next;
        if( expectConclusion ) {
            next = tokens.get( posi );
            // keyword "function"
            if( next.getType() != 350 ) {
                throw FormulaParserException.create( ErrorCode.TokenMismatch, false, next, "function" );
            }
            ParseResult defResult = ParserRules.functionHeaderRule.parse( posi, context );
            // The header result is cast to FunctionCall, so the header rule must yield one.
            function = (FunctionCall)defResult.getFormula();
            posi += defResult.getConsumed();
        }

        ParseResult bodyResult = ParserRules.bodyRule.parse( posi, context );
        if( bodyResult == null ) {
            return null;
        }
        // If the body has no formula, the header is dropped and the body result is returned
        // without it.
        if( function != null && bodyResult.getFormula() != null ) {
            CompoundFormula formula = new CompoundFormula();
            formula.addElement( function );
            formula.addElement( bodyResult.getFormula() );
            bodyResult = new ParseResult( bodyResult.getConsumed(), formula );
        }

        if( expectConclusion ) {
            // The body's end is posi + consumed, and the post-increments move through "end" and
            // then "function". Example: a header of 6 tokens and a body of 4 put "end" at 10,
            // "function" at 11 and the end-of-formula token at 12.
            next = tokens.get( posi++ + bodyResult.getConsumed() );
            // keyword "end"
            if( next.getType() != 404 ) {
                throw FormulaParserException.create( ErrorCode.TokenMismatch, false, next, "end" );
            }
            next = tokens.get( posi++ + bodyResult.getConsumed() );
            if( next.getType() != 350 ) {
                throw FormulaParserException.create( ErrorCode.TokenMismatch, false, next, "function" );
            }
        }
        next = tokens.get( posi + bodyResult.getConsumed() );
        // the whole formula must be consumed
        if( next.getType() != 1000 ) {
            // The error span covers everything from the unexpected token to the last token in the
            // list.
            throw FormulaCalendar.attachSpan( FormulaParserException.create( ErrorCode.UnfinishedFormula, true, next ),
                new SourceSpan( next, tokens.get( tokens.size() - 1 ) ) );
        }
        return bodyResult;
    }
}
