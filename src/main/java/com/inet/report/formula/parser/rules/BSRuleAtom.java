/*
 * Parses the smallest value units of a formula. Boolean, number and date/time literals are handled
 * directly from the current token; an end-of-formula token yields null. Every other token is
 * offered, in fixed order, to the string, reference, capsule and identifier-call rules, and the
 * first non-null result wins. If none of them matches, a value-required error is raised.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.Objekt;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.FunctionFactory;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;

/**
 * A simple rule to find out the nodes at the last level
 * 
 */
public class BSRuleAtom extends RuleBase {

    /**
     * One shared function reference is used to build every date/time literal through the function
     * factory.
     */
    private final static FunctionFactory.FunctionReference DATE_TIME = new FunctionFactory.FunctionReference( 0x451 );

    @Override
    public ParserReturnValue getParsedValue( int index, ParserContext context ) throws FormulaException {
        // First get the value from the current token
        Token token = context.getTokenList().get( index );

        switch( token.getType() ) {
            case 260: // boolean literal
                // Boolean.valueOf yields true only for the text "true" in any letter case, and
                // false for any other content; the match length is one token.
                return new ParserReturnValue( 1, new Objekt( Boolean.valueOf( token.getContent() ), 8, token.getPosition() ) );

            case 261: // number literal
                return getNumber( token );

            case 264: // date/time literal
                try {
                    ArrayList<Evaluable> params = new ArrayList<Evaluable>();
                    params.add( new Objekt( token.getContent(), 11, token.getPosition() ) );
                    // The literal text becomes the single argument of the DATE_TIME function, so
                    // the function's own parsing decides whether the text is valid.
                    Evaluable func = context.getFunctionFactory().getFunction( DATE_TIME, params.toArray( new Evaluable[params.size()] ), token );
                    // The built function is passed to the parser profile before it is returned.
                    context.getProfile().allowesFunction( func );
                    return new ParserReturnValue( 1, func );
                } catch( ReportException e ) {
                    // Factory failures are rethrown as parser errors carrying the original message
                    // and error code, and they point at the literal token.
                    throw FormulaParserException.create( e.getMessage(), false, token, e.getErrorCode() );
                }

            case 1000: // end of formula
                return null;

            default:
                // The order matters because the first rule returning non-null ends the search;
                // identifier calls are tried last.
                ParserReturnValue val = BasicRuleSet.RULE_STRING.getParsedValue( index, context );
                if( val != null ) {
                    return val;
                }
                val = BasicRuleSet.RULE_REFERENCE.getParsedValue( index, context );
                if( val != null ) {
                    return val;
                }
                val = BasicRuleSet.RULE_CAPSULE.getParsedValue( index, context );
                if( val != null ) {
                    return val;
                }
                val = BasicRuleSet.RULE_IDENTCALL.getParsedValue( index, context );
                if( val != null ) {
                    return val;
                }
                // Reached only when all four fallback rules returned null.
                throw FormulaParserException.create( ErrorCode.ValueRequired, true, token );
        }
    }

}
