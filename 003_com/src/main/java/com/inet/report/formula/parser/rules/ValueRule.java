/*
 * Parses one value token. Boolean tokens become boolean constants, one token type goes to
 * parseLiteral, and another is resolved by name through the factory's lookup function. The
 * end-of-formula token yields null. Any other token is offered in turn to the identifier, number,
 * string and name rules; the first non-null result wins, and if all of them fail a ValueRequired
 * error is raised.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.ConstantFormula;
import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.formula.parser.FunctionReference;
import com.inet.report.i18n.ErrorCode;

/**
 * The rule for parsing value elements. This might be a variable name or a literal (includes identifiers for function
 * calls).
 */
public class ValueRule extends ParseRule {

    /**
     * One FunctionReference shared by every call, used to build the lookup function for names of
     * token type 264.
     */
    private static final FunctionReference lookupFunction = new FunctionReference( 1105 );

    /**
     * Constructs a new rule.
     */
    public ValueRule() {
    }

    /**
     * @see com.inet.report.formula.parser.rules.ParseRule#parse(int,
     *      com.inet.report.formula.parser.ParseContext)
     */
    @Override
    public ParseResult parse( int offset, ParseContext context ) throws FormulaException {
        ParserToken token = context.getTokens().get( offset );
        Formula formula;
        switch( token.getType() ) {
            case 260:
                // Boolean.valueOf gives true only for the content "true", ignoring case; any other
                // content gives false. The result consumes one token.
                formula = new ConstantFormula( Boolean.valueOf( token.getContent() ), 0, token.getPosition() );
                return new ParseResult( 1, formula );
            case 261:
                return parseLiteral( token );
            case 264:
                // resolve the name with the lookup function and push it to the reference stack
                try {
                    // The token text is passed as a one-element constant argument, and the created
                    // formula is pushed onto the reference stack before one consumed token is
                    // reported.
                    formula = context.getFunctionFactory().createFunction( lookupFunction,
                        new Formula[] { new ConstantFormula( token.getContent(), 11,
                                            token.getPosition() ) },
                        token );
                    context.getReferenceStack().pushReference( formula );
                    return new ParseResult( 1, formula );
                } catch( ReportException e ) {
                    // Factory errors are reported at the token with the ReportException's message
                    // and error code.
                    throw FormulaParserException.create( e.getMessage(), false, token, e.getErrorCode() );
                }
            case 1000:
                // end of the formula
                return null;
        }

        // The order of these rules matters: a token accepted by more than one of them is taken by
        // the earlier one.
        ParseResult rule = ParserRules.identifierRule.parse( offset, context );
        if( rule != null ) {
            return rule;
        }
        rule = ParserRules.numberRule.parse( offset, context );
        if( rule != null ) {
            return rule;
        }
        rule = ParserRules.stringRule.parse( offset, context );
        if( rule != null ) {
            return rule;
        }
        rule = ParserRules.nameRule.parse( offset, context );
        if( rule != null ) {
            return rule;
        }
        throw FormulaParserException.create( ErrorCode.ValueRequired, true, token );
    }
}
