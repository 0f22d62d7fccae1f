/*
 * Parses a primary value by looking at a single token. Number and boolean literals, and one token
 * type that is wrapped in a function call, each consume exactly one token. The end-of-input token
 * yields null. Any other token is offered in turn to the unary, string, exponent and constant
 * rules, and the first non-null result wins. When none of them matches, a `ValueRequired` error is
 * thrown at that token.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.ConstantNode;
import com.inet.report.formula.parser.FunctionResolver;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseContext2;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.i18n.ReportErrorCode;

/**
 * Parses a primary value: a boolean, number or string literal, or else one of the sub rules.
 */
public class PrimaryRule extends ParseRule
{

    /**
     * A single shared function reference serves every token of that type.
     */
    private static final FunctionResolver.FunctionRef functionId = new FunctionResolver.FunctionRef( 1105 );

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int startPos, ParseContext context ) throws FormulaException
    {
        ParseContext2 t = context.getTokens().get( startPos );

        switch( t.getType() )
        {
            case 261:
                // The number token is turned into a node by `parseNumber`, using only that token.
                return parseNumber( t );

            case 264:
                try
                {
                    // The token text becomes a single constant argument of the call; the resulting
                    // node is registered in the node list and consumes one token.
                    Expression node = context.getFunctionResolver().createFunctionCall( functionId, new Expression[] {new ConstantNode( t.getText(), 11, t.getLocation() )}, t );
                    context.getNodeList().addNode( node );
                    return new ParseResult( 1, node );
                }
                catch( ReportException e )
                {
                    // A failure to create the call becomes a parse error that keeps the
                    // exception's message and error code.
                    throw ParseErrors.create( e.getMessage(), false, t, e.getErrorCode() );
                }

            case 260:
                // `Boolean.valueOf` yields true only for the text "true", in any case; any other
                // text becomes false.
                return new ParseResult( 1, new ConstantNode( Boolean.valueOf( t.getText() ), 8, t.getLocation() ) );

            case 1000:
                // At end of input no value is parsed and nothing is thrown, so the caller decides
                // how to report the missing value.
                return null;

            default:
                // The order of these fallbacks matters: a token that several rules could accept is
                // claimed by the first of them.
                ParseResult result = ParseRules2.unaryRule.parse( startPos, context );
                if( result != null )
                {
                    return result;
                }
                result = ParseRules2.stringRule.parse( startPos, context );
                if( result != null )
                {
                    return result;
                }
                result = ParseRules2.exponentRule.parse( startPos, context );
                if( result != null )
                {
                    return result;
                }
                result = ParseRules2.constantRule.parse( startPos, context );
                if( result != null )
                {
                    return result;
                }
                // This is reached only when all four sub-rules return null for the token.
                throw ParseErrors.create( ReportErrorCode.ValueRequired, true, t, new Object[0] );
        }
    }

}
