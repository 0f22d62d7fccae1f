/*
 * Parses one operator expression over operands from ExpressionRules.operandRule and wraps it in an
 * Operation node. If the first token has type 504 to 507, it is a prefix operator and the node
 * gets a null left operand. Otherwise a left operand is parsed, and if a token of type 500 to 503
 * follows, a right operand is parsed too. The count in each returned ParseResult, read through
 * getKind(), covers every token consumed, so callers can move their position past it. No operand
 * at the start gives null, while a missing operand after an operator throws ExpressionRequired.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.Operation;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Rule for a binary operator between two operands, or a unary prefix operator before one operand.
 */
public class ComparisonRule extends Rule
{

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int offset, ParseContext context ) throws FormulaException
    {
        Token tDur;
        List<Token> tokens = context.getTokens();
        ParseResult result;
        // tDur keeps the operator token, so its type can later select the Operation code from the
        // inherited tokenCodes table.
        switch( ( tDur = tokens.get( offset ) ).getType() )
        {
            case 504:
            case 505:
            case 506:
            case 507:
                //unary operator without a left operand
                result = ExpressionRules.operandRule.parse( offset + 1, context );
                if( result != null )
                {
                    // The range runs from the operator token to the last operand token: with a
                    // 2-token operand after an operator at offset 0, offset + 2 is its last token
                    // and the count becomes 3.
                    Operation node = new Operation( tokenCodes[tDur.getType()], null, result.getFormula(), new TextRange(
                        tokens.get( offset ), tokens.get( offset + result.getKind() ) ) );
                    result.update( result.getKind() + 1, node );
                    return result;
                }
                else
                {
                    // Reached when nothing parses after the prefix operator, and the error is
                    // placed on the token right after it.
                    throw FormulaParserException.create( "ExpressionRequired", true, tokens.get( offset + 1 ) );
                }
            default:
                // A null result here leaves the switch and reaches the final return null, so the
                // caller can try another rule.
                result = ExpressionRules.operandRule.parse( offset, context );
                if( result != null )
                {
                    // offset now points at the token after the left operand, where a binary
                    // operator may stand.
                    offset += result.getKind();
                    switch( ( tDur = tokens.get( offset ) ).getType() )
                    {
                        case 500:
                        case 501:
                        case 502:
                        case 503:
                            offset++;
                            // The right side also comes from operandRule, and this method looks
                            // for only one binary operator after the left operand.
                            ParseResult subRes = ExpressionRules.operandRule.parse( offset, context );
                            if( subRes != null )
                            {
                                // Because offset was moved past the operator, offset - 1 -
                                // result.getKind() is back at the first left-operand token, and
                                // offset + subRes.getKind() - 1 is the last right-operand token.
                                Operation node = new Operation( tokenCodes[tDur.getType()], result.getFormula(), subRes
                                    .getFormula(), new TextRange( tokens.get( offset - 1 - result.getKind() ), tokens
                                    .get( offset + subRes.getKind() - 1 ) ) );
                                // Length is left operand plus operator plus right operand.
                                // Example: 2 + 1 + 3 = 6 tokens, written as 3 + 2 + 1.
                                subRes.update( subRes.getKind() + result.getKind() + 1, node );
                                // The right operand's ParseResult is reused as the return value,
                                // now holding the Operation node.
                                return subRes;
                            }
                            else
                            {
                                // The error points at the missing operand, the token after the
                                // operator.
                                throw FormulaParserException.create( "ExpressionRequired", true, tokens.get( offset ) );
                            }
                        default:
                            // Without a binary operator, the left operand's result is returned
                            // unchanged.
                            return result;
                    }
                }
        }
        return null;
    }

}
