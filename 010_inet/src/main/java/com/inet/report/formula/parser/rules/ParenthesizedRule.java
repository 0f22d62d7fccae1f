/*
 * Parses a parenthesized inner expression and returns its evaluable, with its span widened to
 * include both parentheses and its length counting them.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.ChildNode;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Rule, which parses a parenthesized expression ( (expression) ).
 */
public class ParenthesizedRule extends ParseRule {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int startIndex, ParseContext context ) throws FormulaException {
        List<Token> tokens = context.getTokens();
        // Any token other than an opening parenthesis means the rule does not apply, and null is
        // returned below.
        if( tokens.get( startIndex ).getType() == 40 ) { // (
            int index = startIndex + 1;
            ParseResult result = ParseRules.innerExpressionRule.parse( index, context );
            if( result != null ) {
                index += result.getLength();
                // After the inner expression the next token must be a closing parenthesis.
                if( tokens.get( index ).getType() != 41 ) { // )
                    throw FormulaParserException.create( ErrorCode.TokenMismatch, false, tokens.get( index ), new Object[] { ")" } );
                }
                Evaluable expression = result.getEvaluable();
                // Only ChildNode results take a position; it is reset to run from the opening to
                // the closing parenthesis.
                if( expression != null && expression instanceof ChildNode ) {
                    ( (ChildNode)expression ).setPosition( new FormulaPosition( tokens.get( startIndex ), tokens.get( index ) ) );
                }
                // index points at the closing parenthesis, so adding one counts it; for "( a )" at
                // startIndex 0 the length is 3.
                result.set( index - startIndex + 1, result.getEvaluable() );
                return result;
            } else {
                // A missing inner expression is reported at the token after the opening
                // parenthesis.
                throw FormulaParserException.create( ErrorCode.RangeIndexRequired, true, tokens.get( index ), new Object[0] );
            }
        }
        return null;
    }
}
