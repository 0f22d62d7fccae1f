/*
 * Dispatches on the type of the current token. Numbers go to parseNumber, string tokens become a
 * call of the fixed function reference 1105 with the text as its only argument, boolean tokens
 * become constants, and the end token yields null. Any other token is offered in turn to the
 * tuple, select, lookup, negate and call rules, and the first non-null result is returned. If none
 * of them matches, an ExpressionRequired error is raised.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaItem;
import com.inet.report.formula.ast.ConstantNode;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.formula.parser.FunctionRef;
import com.inet.report.i18n.ReportErrorCode;

public class PrimaryRule2 extends ParseRule {

    /**
     * One shared function reference is created once for the class and used for every string
     * literal.
     */
    private static final FunctionRef singleArgFunction = new FunctionRef( 1105 );

    @Override
    public ParseResult parse( int index, ParseContext context ) throws FormulaException {
        Token token = (Token)context.getTokens().get( index );
        switch( token.getType() ) {
        case 261: // NUMBER
            return parseNumber( token );
        case 264: // STRING
            try {
                // The string text is wrapped as a constant with type code 11, and the resulting
                // call consumes exactly one token.
                FormulaItem function =
                    context.getFunctionFactory().createFunctionCall( singleArgFunction, new FormulaItem[] {
                        new ConstantNode( token.getText(), 11, token.toRange() ) }, token );
                context.getProfile().addFunctionCall( function );
                return new ParseResult( 1, function );
            } catch( ReportException e ) {
                throw ParseErrors.wrap( e, token );
            }

        case 1000: // EOF
            return null;

        case 260: // boolean literal
            // Boolean.valueOf yields true only for the text "true", ignoring case, and false for
            // any other text.
            return new ParseResult( 1, new ConstantNode( Boolean.valueOf( token.getText() ), 8, token.toRange() ) );

        default:
            ParseResult returnValue;
            // new expression by bracket
            if( ( returnValue = ParseRules.tupleRule.parse( index, context ) ) != null ) {
                return returnValue;
            }
            // check for select expressions
            if( ( returnValue = ParseRules.selectRule.parse( index, context ) ) != null ) {
                return returnValue;
            }
            // check for lookup expressions
            if( ( returnValue = ParseRules.lookupRule.parse( index, context ) ) != null ) {
                return returnValue;
            }
            // check for negations
            if( ( returnValue = ParseRules.negateRule.parse( index, context ) ) != null ) {
                return returnValue;
            }
            // check for functions, variables and inline calculations
            if( ( returnValue = ParseRules.callRule.parse( index, context ) ) != null ) {
                return returnValue;
            }
            throw ParseErrors.fromErrorCode( ReportErrorCode.ExpressionRequired, true, token );
        }
    }

}
