/*
 * Parses the smallest unit of an expression by switching on the current token's type. Boolean
 * literals, type 261 tokens and type 264 tokens are turned into nodes directly. Any other token is
 * offered in turn to the constant, block, loop, group and call rules, and the first non-null
 * result is returned. The end token yields null, and a token no rule accepts raises an
 * expression-required error.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.ConstantValue;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.formula.parser.FunctionReference;
import com.inet.report.i18n.ErrorCode;

/**
 * Parses a primary expression: a literal or the result of the constant, block, loop, group or call rule.
 */
public class PrimaryRule2 extends ParseRule {

    /** function 1105, used to wrap the content of tokens of type 264 */
    private static final FunctionReference stringFunction = new FunctionReference( 1105 );

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int i, ParseContext parser ) throws FormulaException {
        Token token = parser.getTokens().get( i );
        switch( token.getType() ) {
            case 260: // boolean literal
                // Boolean.valueOf maps any text other than 'true' (ignoring case) to false; the
                // constant has type 8 and uses one token.
                return new ParseResult( 1, new ConstantValue( Boolean.valueOf( token.getContent() ),
                        8, token.getPosition() ) );
            case 261:
                // Handled by parseToken, which receives only the token and supplies the result
                // length itself.
                return parseToken( token );
            case 264:
                try {
                    // The token text becomes a type 11 constant, passed as the only argument of
                    // stringFunction, and the created node is registered.
                    Evaluable stringEv =
                            parser.getFunctionParser().createEvaluable( stringFunction,
                                    new Evaluable[] { new ConstantValue( token.getContent(), 11,
                                            token.getPosition() ) },
                                    token );
                    parser.getNodeRegistry().register( stringEv );
                    return new ParseResult( 1, stringEv );
                } catch( ReportException e ) {
                    // A ReportException from createEvaluable is wrapped with the token for its
                    // position.
                    throw FormulaParserException.create( e, token );
                }
            case 1000: // end of formula
                // Null at the end lets the caller decide; CaseListRule, for instance, accepts a
                // missing first expression unless a signature came before it.
                return null;
            default:
                // Order matters here: the first rule that returns non-null decides, so a token
                // taken by constantRule never reaches callRule.
                ParseResult result = RuleRegistry.constantRule.parse( i, parser );
                if( result != null ) {
                    return result;
                }

                result = RuleRegistry.blockRule.parse( i, parser );
                if( result != null ) {
                    return result;
                }

                result = RuleRegistry.loopRule.parse( i, parser );
                if( result != null ) {
                    return result;
                }

                result = RuleRegistry.groupRule.parse( i, parser );
                if( result != null ) {
                    return result;
                }

                result = RuleRegistry.callRule.parse( i, parser );
                if( result != null ) {
                    return result;
                }
                // Reported at the token that no rule accepted.
                throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, token );
        }
    }

}
