/*
 * Parses a signed operand either after a prefix operator of type 504 to 507, or before at most one
 * infix operator of type 500 to 503 and a second operand. Either way it builds a BinaryOperator
 * whose code comes from precedenceTable by token type. A prefix form gets a null left child. Only
 * one infix operator is taken, so in a op b op c the second operator is left to the caller.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.BinaryOperator;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

public class OperatorChainRule extends ParseRule {

    @Override
    public ParseResult parse( int pos, ParseContext context ) throws FormulaException {
        List<Token> tokens = context.getTokens();
        Token token = tokens.get( pos );
        switch( token.getType() ) {
            // Prefix case: the operand starts right after the operator token, and a missing
            // operand raises ExpressionRequired at that position.
            case 504:
            case 505:
            case 506:
            case 507:
                ParseResult rightOperand = RuleRegistry.signedRule.parse( pos + 1, context );
                if( rightOperand != null ) {
                    BinaryOperator binaryOperator = new BinaryOperator( precedenceTable[token.getType()], null,
                        rightOperand.getValue(), new FormulaPosition( tokens.get( pos ),
                            tokens.get( pos + rightOperand.getValueType() ) ) );
                    // The count simplifies to the operand's count plus 1 for the operator token;
                    // the position ends at pos plus that operand count, the operand's last token.
                    rightOperand.set( rightOperand.getValueType() + pos + 1 - pos, binaryOperator );
                    return rightOperand;
                } else {
                    throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( pos + 1 ) );
                }
            default:
                ParseResult leftOperand = RuleRegistry.signedRule.parse( pos, context );
                if( leftOperand != null ) {
                    // level is the index of the token after the left operand; if it is not one of
                    // the infix types, the left operand is returned alone.
                    int level = pos + leftOperand.getValueType();
                    token = tokens.get( level );
                    switch( token.getType() ) {
                        case 500:
                        case 501:
                        case 502:
                        case 503:
                            level++;
                            rightOperand = RuleRegistry.signedRule.parse( level, context );
                            if( rightOperand != null ) {
                                BinaryOperator binaryOperator = new BinaryOperator( precedenceTable[token.getType()],
                                    leftOperand.getValue(), rightOperand.getValue(), new FormulaPosition( tokens
                                        .get( pos ), tokens.get( rightOperand.getValueType() + level - 1 ) ) );
                                // The count covers left, operator and right. Example: one-token
                                // operands from pos 0 give level 2 and a span of 1 + 2 - 0 = 3,
                                // and the position ends at token 2.
                                rightOperand.set( rightOperand.getValueType() + level - pos, binaryOperator );
                                return rightOperand;
                            } else {
                                throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens
                                    .get( level ) );
                            }
                    }
                    return leftOperand;
                }

        }
        // Reached only when the left operand cannot be parsed, since the default branch falls out
        // of the switch.
        return null;
    }
}
