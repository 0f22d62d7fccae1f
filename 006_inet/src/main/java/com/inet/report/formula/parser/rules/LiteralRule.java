/*
 * Parses a single literal or primary element, chosen by the type of the token at the index.
 * Boolean and number tokens become Constants, a string token becomes a node that the parser builds
 * around a string Constant, and the end-of-formula token yields null. Any other token is offered
 * in turn to the identifier, function, array and member rules, and the first non-null result wins.
 * When all of them decline, a ValueRequired error is thrown.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.SymbolTable.ResolvedSymbol;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

/**
 * Parse rule for the literal element that may contain other elements.
 */
public class LiteralRule extends ParseRule {

    /**
     * The symbol passed to buildEvaluable for every string literal; it is created once and shared.
     */
    private static final ResolvedSymbol conversionId = new ResolvedSymbol( 1105 );

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int index, ParserContext context ) throws FormulaException {
        final Token token = context.getTokens().get( index );
        switch( token.getType() ) {
            // booleans
            case 260:
                // Boolean.valueOf gives true only for the text "true" in any letter case, so any
                // other text of a boolean token becomes false.
                return new ParseResult( 1, new Constant( Boolean.valueOf( token.getText() ), 8, token.getPosition() ) );
            // "string"
            case 264: {
                try {
                    Evaluable node = context.getParser().buildEvaluable( conversionId,
                            new Evaluable[] { new Constant( token.getText(), 11, token.getPosition() ) }, token );
                    // The built node is added to the current scope as well as returned.
                    context.getScope().add( node );
                    return new ParseResult( 1, node );
                } catch( ReportException e ) {
                    // A ReportException from building is rethrown as a parse error that keeps its
                    // message and error code.
                    throw FormulaParserException.create( e.getMessage(), false, token, e.getErrorCode() );
                }
            }
            // numbers
            case 261:
                return parseNumber( token );
            // end of the formula
            case 1000:
                // Returning null at the end of the formula lets callers report their own
                // missing-value error.
                return null;
            // everything else: delegate to other rules
            default: {
                // The order of these attempts decides which rule claims a token that more than one
                // of them could accept.
                ParseResult result = ParseRules.identifierRule.parse( index, context );
                if( result != null ) {
                    return result;
                }
                result = ParseRules.functionRule.parse( index, context );
                if( result != null ) {
                    return result;
                }
                result = ParseRules.arrayRule.parse( index, context );
                if( result != null ) {
                    return result;
                }
                result = ParseRules.memberRule.parse( index, context );
                if( result != null ) {
                    return result;
                }
                throw FormulaParserException.create( ReportErrorCode.ValueRequired, true, token );
            }
        }
    }
}
