/*
 * Builds a BinaryNode for one comparison-level term from the shared token list, choosing one of
 * three shapes by the type of the token at the start position. Types 504 to 507 form a prefix term
 * with only a right operand. Type 713 must be followed by a token of type 60, 62, 710 or 711 and
 * then a full expression. Any other start is parsed as an operand and, if a token of type 500 to
 * 503 follows, joined with a second operand. The returned ParseResult is the right-hand result
 * object, reused with its consumed count and node replaced.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.BinaryNode;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parse a comparison term: a prefix operator with its operand, a relational operator with an expression, or two
 * operands joined by an operator.
 */
public class ComparisonRule extends ParseRule
{
    @Override
    public ParseResult parse( int position, ParserContext context0 ) throws FormulaException {
        List<Token> token = context0.getTokens();
        ParseResult leftArg = null;
        // The start token's type selects the shape, and in the prefix case it is also used
        // directly as the index into operatorTypes.
        int type = token.get(position).getType();

        switch( type ) {
            case 504:
            case 505:
            case 506:
            case 507: {
                // The operand starts right after the operator token. With the operator at 10 and a
                // two-token operand at 11 and 12, the span runs from token 10 to token 10 + 2 = 12
                // and the term consumes 2 + 1 = 3 tokens.
                ParseResult rightArg = ParseRules.operand.parse(position + 1, context0);
                if (rightArg != null) {
                    SourcePosition pos = new SourcePosition(token.get(position), token.get(position + rightArg.getConsumed()));
                    BinaryNode result = new BinaryNode(operatorTypes[type], null, rightArg.getNode(), pos);
                    rightArg.setConsumedAndNode(rightArg.getConsumed() + 1, result);
                    return rightArg;
                }
                // A prefix operator with no operand is reported at the token right after the
                // operator.
                throw FormulaParserException.create(ReportErrorCode.VariableRequired, true, token.get(position + 1), new Object[0]);
            }
            case 713:
            {
                // The token after type 713 is only checked, not parsed as an operand; any type
                // other than the four listed raises TokenMismatch naming the expected operators.
                Token tok = token.get(position + 1);
                switch( tok.getType() ){
                    case 60:
                    case 62:
                    case 710:
                    case 711:
                    {
                        // The right side is a full expression starting two tokens after the start,
                        // so the term consumes 2 plus the expression's count.
                        ParseResult rightArg = ParseRules.expression.parse(position + 2, context0);
                        if( rightArg != null )
                        {
                            BinaryNode result = null;
                            // Each of the four token types maps to its own fixed operator code
                            // from 174 to 177; the node has no left operand and carries only the
                            // operator token's position rather than a span.
                            switch( tok.getType() ){
                                case 60:{
                                    result = new BinaryNode(177, null, rightArg.getNode(), tok.getPosition());
                                    break;
                                }
                                case 62:{
                                    result = new BinaryNode(175, null, rightArg.getNode(), tok.getPosition());
                                    break;
                                }
                                case 710:{
                                    result = new BinaryNode(176, null, rightArg.getNode(), tok.getPosition());
                                    break;
                                }
                                case 711:{
                                    result = new BinaryNode(174, null, rightArg.getNode(), tok.getPosition());
                                    break;
                                }
                                default:
                                    break;
                            }

                            rightArg.setConsumedAndNode(2 + rightArg.getConsumed(), result);
                            return rightArg;
                        }
                        throw FormulaParserException.create( ReportErrorCode.VariableRequired, true, token.get( position + 2 ), new Object[0] );

                    }
                    default:
                    {
                        throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, tok, new Object[]{"<, >, <=, >="} );
                    }
                }
            }
            default:
            {
                // With no prefix token the term starts with an operand; when none parses, null is
                // returned so the caller can try another rule.
                leftArg = ParseRules.operand.parse(position, context0);
                if (leftArg != null)
                {
                    int offset = position + leftArg.getConsumed();
                    int operator = token.get(offset).getType();
                    // At most one operator of types 500 to 503 is consumed, so an operator
                    // following the right operand is left for the caller.
                    switch (operator) {
                        case 500:
                        case 501:
                        case 502:
                        case 503: {
                            offset += 1;
                            ParseResult rightArg = ParseRules.operand.parse(offset, context0);
                            if (rightArg != null) {
                                // end is the index after the right operand. With the start at 5, a
                                // one-token left operand, the operator at 6 and a two-token right
                                // operand, offset is 7 and end is 9, so the term consumes 9 - 5 =
                                // 4 tokens and spans tokens 5 to 8.
                                int end = offset + rightArg.getConsumed();
                                rightArg.setConsumedAndNode(end - position, new BinaryNode(operatorTypes[operator],
                                                leftArg.getNode(), rightArg.getNode(),
                                                new SourcePosition(token.get(position), token.get(end - 1))));
                                return rightArg;
                            } else {
                                throw FormulaParserException.create(ReportErrorCode.VariableRequired, true, token.get(offset), new Object[0]);
                            }
                        }
                        default:
                            // Any other token after the operand ends the term, and the operand's
                            // own result is returned unchanged.
                            return leftArg;
                    }
                }
                return leftArg;
            }
        }
    }

}
