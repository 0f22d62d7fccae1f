/*
 * Chooses how to parse one operand by looking at its first token. Four token types are handled
 * inline. Any other token is offered in turn to the literal, unary, parentheses, identifier and
 * function rules, and the first non-null result wins. If none of them applies, it fails with an
 * expression-required error.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.formula.parser.ResolvedSymbol;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parses a primary expression. Some token types are handled directly, all others are tried with:
 * <ul>
 * <li>Literal</li>
 * <li>Unary operator</li>
 * <li>Parentheses</li>
 * <li>Identifier</li>
 * <li>Function call</li>
 * </ul>
 */
public class PrimaryRule2 extends ParseRule {

    /**
     * A shared symbol passed to buildEvaluable for every type-264 token, created once when the
     * class loads.
     */
    private static final ResolvedSymbol FUNCTION_CALL_CODE = new ResolvedSymbol( 1105 );

    @Override
    public ParseResult parse( final int position, final ParserContext rctx ) throws FormulaException {
        List<Token> tokens = rctx.getTokens();

        Token first = tokens.get( position );
        switch( first.getType() ) {
            case 1000: {
                // SequenceRule treats type 1000 as the end of input, and here it yields no
                // operand.
                return null;
            }
            case 260: {
                // Boolean.valueOf gives true only for the text "true" in any letter case, and
                // false for anything else.
                return new ParseResult( 1, new Constant( Boolean.valueOf( first.getText() ), 8, first.getPosition() ) );
            }
            case 261: {
                return parseToken( first );
            }
            case 264: {
                try {
                    // The token text becomes the only constant argument of a call built from
                    // FUNCTION_CALL_CODE. The node is registered in scope and one token is
                    // consumed.
                    Evaluable node =
                        rctx.getFormulaParser().buildEvaluable( FUNCTION_CALL_CODE, new Evaluable[]{ new Constant( first.getText(), 11, first.getPosition() ) }, first );
                    rctx.getScope().register( node );
                    return new ParseResult( 1, node );
                } catch( ReportException ex ) {
                    throw FormulaParserException.create( ex, first );
                }
            }
            default: {
                ParseResult result;

                // Try Literal
                result = RuleRegistry.literalRule.parse( position, rctx );
                if( result != null ) {
                    return result;
                }

                // Try Unary
                result = RuleRegistry.unaryRule.parse( position, rctx );
                if( result != null ) {
                    return result;
                }

                // Try Parentheses
                result = RuleRegistry.parenthesesRule.parse( position, rctx );
                if( result != null ) {
                    return result;
                }

                // Try Identifier
                result = RuleRegistry.identifierRule.parse( position, rctx );
                if( result != null ) {
                    return result;
                }

                // Try Function call
                result = RuleRegistry.functionRule.parse( position, rctx );
                if( result != null ) {
                    return result;
                }

                // EXCEPTION
                throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, first );
            }
        }
    }

}
