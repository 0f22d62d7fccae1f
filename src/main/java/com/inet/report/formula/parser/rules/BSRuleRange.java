/*
 * Parses one range or comparison term into an Operation node, with the form chosen by the type of
 * the first token. Types 504 to 507 are prefixes applied to a following PLUSMIN. Type 713 starts
 * an "is" form made of a comparison token and a HASVALUE operand. Any other token starts a PLUSMIN
 * that may be followed by a type 500 to 503 token and a second PLUSMIN. Prefix and "is" operations
 * have no left operand. Each form reuses the ParserReturnValue of its last sub-rule, overwriting
 * its length and evaluable to cover the whole term.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Operation;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * <p>
 * RANGE = (PLUSMIN (COMPARISON PLUSMIN)?) / (PREFIX PLUSMIN) / ("is" COMPARISON HASVALUE)
 * </p>
 *
 */
public class BSRuleRange extends RuleBase
{

    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue( int startIndex, ParserContext parserContext ) throws FormulaException
    {
        List<Token> tokenList = parserContext.getTokenList();
        int tokenType = tokenList.get( startIndex ).getType();
        switch( tokenType )
        {
            case 504:
            case 505:
            case 506:
            case 507:
                {
                    // (PREFIX PLUSMIN)
                    ParserReturnValue rightSide = BasicRuleSet.RULE_PLUSMIN.getParsedValue( startIndex + 1, parserContext );
                    if( rightSide != null )
                    {
                        // The operand began one token after the prefix, so its last token is at
                        // startIndex plus its length; for example, a three-token operand ends at
                        // startIndex + 3.
                        Position pos = new Position( tokenList.get( startIndex ), tokenList.get( startIndex + rightSide.getMatchLength() ) );
                        // The operation code comes from MAPPING_OPERATION indexed by the prefix
                        // token type, and the left operand stays null.
                        Operation operation = new Operation( MAPPING_OPERATION[tokenType], null, rightSide.getEvaluable(), pos );
                        // The length adds one for the prefix token.
                        rightSide.modify( rightSide.getMatchLength() + 1, operation );
                        return rightSide;
                    }
                    else
                    {
                        // A prefix with no operand throws instead of returning null.
                        throw FormulaParserException.create( ErrorCode.VariableRequired, true, tokenList.get( startIndex + 1 ) );
                    }
                }
            case 713:
                {
                    // "is" followed by a comparison operator and HASVALUE
                    Token isToken = parserContext.getTokenList().get( startIndex + 1 );
                    // Only token types 60, 62, 710 and 711 may follow; the error text names the
                    // four comparison operators.
                    switch( isToken.getType() )
                    {
                        case 60:
                        case 62:
                        case 710:
                        case 711:
                            break;
                        default:
                            throw FormulaParserException.create( ErrorCode.TokenMismatch, false, isToken, "<, >, <=, >=" );
                    }

                    ParserReturnValue rightSide = BasicRuleSet.RULE_HASVALUE.getParsedValue( startIndex + 2, parserContext );
                    if( rightSide == null )
                    {
                        throw FormulaParserException.create( ErrorCode.VariableRequired, true, parserContext.getTokenList().get( startIndex + 2 ) );
                    }
                    Operation operation = null;
                    // Each accepted token type maps to its own fixed operation code with a null
                    // left operand; unlike the other forms, the node's position is only the
                    // comparison token.
                    switch( isToken.getType() )
                    {
                        case 60:
                        {
                            operation = new Operation(177, null, rightSide.getEvaluable(), isToken.getPosition());
                            break;
                        }
                        case 62:
                        {
                            operation = new Operation(175, null, rightSide.getEvaluable(), isToken.getPosition());
                            break;
                        }
                        case 710:
                        {
                            operation = new Operation(176, null, rightSide.getEvaluable(), isToken.getPosition());
                            break;
                        }
                        case 711:
                        {
                            operation = new Operation(174, null, rightSide.getEvaluable(), isToken.getPosition());
                            break;
                        }
                    }
                    // The length is two tokens for "is" and the comparison, plus the operand's
                    // length.
                    rightSide.modify( 2 + rightSide.getMatchLength(), operation);
                    return rightSide;
                }
            default:
                {
                    // PLUSMIN
                    ParserReturnValue leftSide = BasicRuleSet.RULE_PLUSMIN.getParsedValue( startIndex, parserContext );
                    if( leftSide == null )
                    {
                        // Null lets the caller try another rule.
                        return null;
                    }
                    int index = startIndex + leftSide.getMatchLength();
                    // The token right after the left operand decides whether this is a binary
                    // comparison.
                    tokenType = tokenList.get( index ).getType();

                    switch( tokenType )
                    {
                    case 500:
                    case 501:
                    case 502:
                    case 503:
                        // comparison operator followed by PLUSMIN
                        index += 1;
                        ParserReturnValue rightSide = BasicRuleSet.RULE_PLUSMIN.getParsedValue( index, parserContext );
                        if( rightSide != null )
                        {
                            index +=  rightSide.getMatchLength();
                            // Example: with one-token operands and startIndex 0, index is 1 at the
                            // operator, 2 after it and 3 after the right operand, so the length is
                            // 3 and the position spans tokens 0 to 2.
                            rightSide.modify( index - startIndex, new Operation( MAPPING_OPERATION[tokenType], leftSide.getEvaluable(),
                                                                                 rightSide.getEvaluable(),
                                                                                 new Position( tokenList.get( startIndex ), tokenList.get( index - 1 ) ) ) );
                            return rightSide;
                        }
                        else
                        {
                        // A comparison token with no right operand is reported at the token where
                        // the operand should start.
                        throw FormulaParserException.create( ErrorCode.VariableRequired, true, tokenList.get( index ) );
                        }
                    default:
                        break;
                    }

                    // Without a comparison token, only the left operand is returned, with its
                    // length unchanged.
                    return leftSide;
                }
        }
    }
}
