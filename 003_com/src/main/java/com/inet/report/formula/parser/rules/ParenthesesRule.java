/*
 * Parses a parenthesised expression, treating empty parentheses "()" as a constant with a null
 * value. A FormulaReference inside the parentheses gets its position widened to include them. Any
 * postfixes that follow are parsed repeatedly, and each one wraps the formula in a new Operation.
 * The expression's own ParseResult is returned with its count and formula replaced.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.ConstantFormula;
import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.FormulaReference;
import com.inet.report.formula.Operation;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Parses parentheses expressions.
 */
public class ParenthesesRule extends ParseRule {

    /**
     * Constructs a new rule.
     */
    public ParenthesesRule() {
    }

    /**
     * @see com.inet.report.formula.parser.rules.ParseRule#parse(int,
     *      com.inet.report.formula.parser.ParseContext)
     */
    @Override
    public ParseResult parse( int offset, ParseContext context ) throws FormulaException {
        List<ParserToken> tokens = context.getTokens();
        int pos = offset;
        // 40 = "("
        if( tokens.get( pos ).getType() != 40 ) {
            return null;
        }
        pos++;
        // 41 = ")"
        if( tokens.get( pos ).getType() == 41 ) {
            // "()" consumes two tokens and gives a null constant positioned at the closing
            // parenthesis.
            return new ParseResult( 2, new ConstantFormula( (Object)null, 2400, tokens.get( pos )
                    .getPosition() ) );
        }

        ParseResult result = ParserRules.expressionRule.parse( pos, context );
        if( result == null ) {
            throw FormulaParserException.create( ErrorCode.ValueRequired, true, tokens.get( pos ) );
        }
        pos += result.getConsumed();
        Formula formula = result.getFormula();
        ParserToken last = tokens.get( pos );
        if( last.getType() != 41 ) {
            throw FormulaParserException.create( ErrorCode.TokenMismatch, false, tokens.get( pos ), ")" );
        }
        pos++;
        if( formula instanceof FormulaReference ) {
            ( (FormulaReference)formula ).setPosition( new SourceSpan( tokens.get( offset ), tokens.get( pos - 1 ) ) );
        }
        // The postfix rule is tried until it returns null, so several postfixes in a row nest, the
        // last one outermost.
        ParseResult postfix = ParserRules.postfixRule.parse( pos, context );
        while( postfix != null ) {
            // last is the first token of the postfix, taken before pos is advanced, so each
            // Operation's span ends where that postfix begins.
            last = tokens.get( pos );
            formula = new Operation( 134, postfix.getFormula(), formula, new SourceSpan( tokens.get( offset ), last ) );
            pos += postfix.getConsumed();
            postfix = ParserRules.postfixRule.parse( pos, context );
        }
        // Example: "(a)" at offset 0 with a one-token expression ends with pos 3, so three tokens
        // are consumed.
        result.replace( pos - offset, formula );
        return result;
    }
}
