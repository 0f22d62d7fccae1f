/*
 * Parses three forms: a prefix operator applied to one operand, an "is" form that maps the
 * following comparison token to an operator code, and an operand optionally followed by one binary
 * operator token and a second operand. Operands come from ParseRules.operandRule, while the "is"
 * form recurses into comparisonRule for its right side. Each successful branch reuses a child
 * ParseResult and overwrites its length and node with update, so the length counts every token
 * from pos. A missing operand raises VariableRequired; null is returned only when the default
 * branch finds no operand.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.ast.OperatorExpression;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parses unary logic operations, "is" comparisons and binary operations of two operands.
 */
public class ComparisonRule extends ParseRule {

    @Override
    public ParseResult parse( int pos, ParseContext ctx ) throws FormulaException {
        List<Token> tokens = ctx.getTokens();
        // tc receives the token type that follows the first operand and is used as an index into
        // opCodes, as type is in the prefix branch.
        var tc = 0;
        int type = tokens.get( pos ).getType();
        switch( type ) {
            case 504:
            case 505:
            case 506:
            case 507:
                // For types 504 to 507 the token at pos is a prefix operator, and its single
                // operand starts at pos + 1.
                ParseResult resultRef = ParseRules.operandRule.parse( pos + 1, ctx );
                if( resultRef != null ) {
                    // Because the operand starts at pos + 1, pos + length is its last token; for
                    // example, an operator at 10 and an operand of length 3 occupying 11 to 13
                    // give an end token of 13.
                    SourceLocation sourceLocation = new SourceLocation( tokens.get( pos ), tokens.get( pos + resultRef.getLength() ) );
                    // The left operand is null because the operator takes only one operand.
                    OperatorExpression opNode = new OperatorExpression( opCodes[type], null, resultRef.getNode(), sourceLocation );
                    // Adding 1 counts the operator token itself.
                    resultRef.update( resultRef.getLength() + 1, opNode );
                    return resultRef;
                } else {
                    throw ParseErrors.error( ReportErrorCode.VariableRequired, true, tokens.get( pos + 1 ) );
                }
            case 713: // "is" followed by a comparison operator
                // Only the token directly after "is" is examined; any type other than 60, 62, 710
                // or 711 is a TokenMismatch that lists the four comparison symbols.
                Token curToken = ctx.getTokens().get( pos + 1 );
                switch( curToken.getType() ) {
                    case 60:
                    case 62:
                    case 710:
                    case 711:
                        // The right side starts at pos + 2, after "is" and the comparison token,
                        // and is parsed by this same rule, so it may itself be a prefix or binary
                        // form.
                        resultRef = ParseRules.comparisonRule.parse( pos + 2, ctx );
                        if( resultRef != null ) {
                            OperatorExpression opNode = null;
                            // Each of the four token types maps to a fixed operator code (60 to
                            // 177, 62 to 175, 710 to 176, 711 to 174); the location is that of the
                            // comparison token alone, and the default case cannot be reached
                            // because the outer switch admits only these four types.
                            switch( curToken.getType() ) {
                                case 60:
                                    opNode = new OperatorExpression( 177, null, resultRef.getNode(), curToken.getLocation() );
                                    break;
                                case 62:
                                    opNode = new OperatorExpression( 175, null, resultRef.getNode(), curToken.getLocation() );
                                    break;
                                case 710:
                                    opNode = new OperatorExpression( 176, null, resultRef.getNode(), curToken.getLocation() );
                                    break;
                                case 711:
                                    opNode = new OperatorExpression( 174, null, resultRef.getNode(), curToken.getLocation() );
                                    break;
                                default:
                                    break;
                            }
                            // Adding 2 counts "is" and the comparison token.
                            resultRef.update( 2 + resultRef.getLength(), opNode );
                            return resultRef;
                        } else {
                            throw ParseErrors.error( ReportErrorCode.VariableRequired, true, ctx.getTokens().get( pos + 2 ) );
                        }
                    default:
                        throw ParseErrors.error( ReportErrorCode.TokenMismatch, false, curToken, "<, >, <=, >=" );
                }
            default:
                // The first operand starts at pos, and the single token after it decides whether a
                // binary operator follows.
                ParseResult result = ParseRules.operandRule.parse( pos, ctx );
                if( result != null ) {
                    int pcount = pos + result.getLength();
                    tc = tokens.get( pcount ).getType();

                    switch( tc ) {
                        case 500:
                        case 501:
                        case 502:
                        case 503:

                            // This steps past the operator token, so the second operand starts
                            // right after it.
                            pcount++;
                            ParseResult result2 = ParseRules.operandRule.parse( pcount, ctx );
                            if( result2 != null ) {
                                int end = pcount + result2.getLength();
                                // end is one past the second operand, so end - 1 is its last
                                // token; for example, pos 4, a first operand of length 2, the
                                // operator at 6 and a second operand of length 3 give end 10 and
                                // length 6.
                                SourceLocation sourceLocation = new SourceLocation( tokens.get( pos ), tokens.get( end - 1 ) );
                                OperatorExpression opNode = new OperatorExpression( opCodes[tc], result.getNode(), result2.getNode(), sourceLocation );
                                result2.update( end - pos, opNode );
                                return result2;
                            } else {
                                throw ParseErrors.error( ReportErrorCode.VariableRequired, true, tokens.get( pcount ) );
                            }
                        default:
                            // Any other following token leaves the first operand as the whole
                            // result, and that token is not consumed.
                            return result;
                    }
                }
        }
        // Reached only when operandRule finds no operand in the default branch.
        return null;
    }
}
