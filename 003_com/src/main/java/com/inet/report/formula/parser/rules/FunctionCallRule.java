/*
 * Parses an identifier-like token that either names a function known to the function factory or
 * names a variable. It can also be followed by a parenthesised argument list. For a function, the
 * parsed arguments are passed to createFunction, and any further "(" postfixes wrap the result in
 * nested Operations. For a variable, a single argument in parentheses turns it into an Operation
 * over that argument and the variable. Each time a result is wrapped, the result is popped from
 * the context's reference stack first. The method returns null for any token type that is not
 * listed.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaCalendar;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.FormulaReference;
import com.inet.report.formula.Operation;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.formula.parser.FunctionReference;
import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses function calls with arguments.
 */
public class FunctionCallRule extends ParseRule {

    /**
     * Constructs a rule.
     */
    public FunctionCallRule() {
    }

    /**
     * @see com.inet.report.formula.parser.rules.ParseRule#parse(int,
     *      com.inet.report.formula.parser.ParseContext)
     */
    @Override
    public ParseResult parse( int pos, ParseContext context ) throws FormulaException {
        Double.toString( 1.0 );
        List<ParserToken> tokens = context.getTokens();
        int posi = pos;
        ParserToken next = tokens.get( posi++ );
        switch( next.getType() ) {
            case 301:
            case 613:
            case 614:
            case 615:
            case 621:
                Formula result = null;
                Formula[] arguments = null;
                ParserToken identifier = next;
                FunctionReference functionCalendar = null;
                // a call of the function currently defined is not looked up as function
                if( !identifier.getContent().equalsIgnoreCase( context.getCurrentFunction().getFunctionName() ) ) {
                    functionCalendar = context.getFunctionFactory().lookupFunction( identifier.getContent() );
                }
                ArrayList<Formula> parameter = null;
                // parse argument
                boolean isParenthesis = tokens.get( posi ).getType() == 40;
                if( isParenthesis ) {
                    posi++;
                    next = tokens.get( posi );
                    parameter = new ArrayList<Formula>();
                    // 41 = ")"
                    while( next.getType() != 41 ) {
                        ParseResult paramRule = ParserRules.expressionRule.parse( posi, context );
                        if( paramRule == null ) {
                            throw FormulaParserException.create( ErrorCode.TokenMismatch, false, next,
                                new Object[] { ")" } );
                        }
                        parameter.add( paramRule.getFormula() );
                        posi += paramRule.getConsumed();
                        next = tokens.get( posi++ );
                        // 44 = ","
                        if( next.getType() == 44 || next.getType() == 41 ) {
                            continue;
                        }
                        throw FormulaParserException.create( ErrorCode.TokenMismatch, false, next, ",", ")" );

                    }
                    if( parameter.size() == 0 ) { // the closing parenthesis of an empty list is not consumed yet
                        posi++;
                    }
                    arguments = parameter.toArray(
                        new Formula[parameter.size()] );
                }
                // No function was found, so the name must resolve to a variable; a ReportException
                // from the lookup becomes UnknownVariableOrFunction at the identifier.
                if( functionCalendar == null ) {
                    int type = 0;
                    try {
                        result = context.resolveVariable( identifier, false );
                        type++;
                    } catch( ReportException e ) {
                        throw FormulaParserException.create( ErrorCode.UnknownVariableOrFunction, false, tokens
                                .get( pos ), tokens.get( pos ).getContent() );
                    }
                    if( type != 0 ) { // check variable
                        if( parameter != null ) {
                            // A variable followed by parentheses needs exactly one argument. The
                            // error span runs from the first token inside the parentheses (pos +
                            // 2) to the last token before ")" (posi - 2).
                            if( parameter.size() != 1 ) {
                                throw FormulaCalendar.attachSpan( FormulaParserException.create(
                                    ErrorCode.RangeIndexRequired, true, tokens.get( pos + 2 ) ),
                                    new SourceSpan( tokens.get( pos + 2 ), tokens.get( posi - 2 ) ) );
                            }
                            context.getReferenceStack().popReference( result );
                            result = new Operation( 134, parameter.get( 0 ), result, new SourceSpan( tokens
                                    .get( pos ), tokens.get( posi ) ) );
                        }
                        // The variable path returns here, so trailing "(" postfixes after a
                        // variable are not parsed by this rule.
                        return new ParseResult( posi - pos, result );
                    }
                } else {
                    try {
                        result = context.getFunctionFactory().createFunction( functionCalendar, arguments,
                            tokens.get( pos ) );
                        // A FormulaReference gets a span from the identifier through the last
                        // consumed token, closing parenthesis included.
                        if( result != null && result instanceof FormulaReference ) {
                            ( (FormulaReference)result).setPosition( new SourceSpan( tokens.get( pos ), tokens
                                    .get( posi - 1 ) ) );
                        }
                    } catch( ReportException e ) {
                        // Errors from creating the function are reported at the identifier,
                        // keeping the message and error code of the ReportException.
                        throw FormulaParserException.create( e.getMessage(), false, tokens.get( pos ), e.getErrorCode() );
                    }
                }
                next = tokens.get( posi );
                // Each further "(" is handed to the postfix rule. A match wraps the current result
                // and advances past it, while null ends the loop and leaves posi at the "(".
                while( next.getType() == 40 ) {
                    ParseResult result2 = ParserRules.postfixRule.parse( posi, context );
                    if( result2 != null ) {
                        posi += result2.getConsumed();
                        context.getReferenceStack().popReference( result );
                        result = new Operation( 134, result2.getFormula(), result, new SourceSpan(tokens.get( pos ), tokens.get( posi - 1 )) );
                    } else {
                        break;
                    }
                    next = tokens.get( posi );
                }
                // The final result is popped from the reference stack before the token count is
                // returned.
                context.getReferenceStack().popReference( result );
                return new ParseResult( posi - pos, result );
        }
        return null;
    }
}
