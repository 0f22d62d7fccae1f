/*
 * Parses range expressions in two shapes: an operator with only a right operand, or a left
 * operand, a range operator and a right operand. Operands come from the shared plus/minus rule,
 * and the operator's token type is turned into an operation code through MAPPING_OPERATION. When a
 * left operand is not followed by a range operator, its result is returned unchanged, so this rule
 * also passes plain expressions through. It returns null only when no left operand parses.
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
 * Rule for ranges
 */
public class CRRuleRange extends RuleBase {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue( int position, ParserContext context ) throws FormulaException {

        List<Token> tokens = context.getTokenList();

        // start keeps the index of the first token for the span and the match length.
        int start = position;
        int mappingOp;

        Token token = tokens.get( position );
        switch( token.getType() ) {
            // range operators without a left side
            case 504:
            case 505:
            case 506:
            case 507:
                position++;
                ParserReturnValue right = CrystalRuleSet.RULE_PLUSMIN.getParsedValue( position, context );
                if( right != null ) {
                    // The left operand is null, and the span starts at the operator, one token
                    // before position.
                    Operation statement = new Operation( MAPPING_OPERATION[token.getType()], null, right.getEvaluable(),
                                                         new Position( tokens.get( position - 1 ), tokens.get( position + right.getMatchLength() - 1 ) ) );
                    // The operator token is added to the operand's match length, so an operator
                    // before a single-token value matches 2.
                    right.modify( right.getMatchLength() + 1, statement );
                    return right;
                } else {
                    // an expression must follow the range operator
                    throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( position ) );
                }

            default:
                ParserReturnValue left = CrystalRuleSet.RULE_PLUSMIN.getParsedValue( position, context );
                if( left != null ) {
                    position += left.getMatchLength();
                    token = tokens.get( position );
                    switch( token.getType() ) {
                        // range operators between two values
                        case 500:
                        case 501:
                        case 502:
                        case 503:
                            position++;
                            mappingOp = token.getType();

                            ParserReturnValue right1 = CrystalRuleSet.RULE_PLUSMIN.getParsedValue( position, context );
                            if( right1 != null ) {
                                Operation calc = new Operation( MAPPING_OPERATION[mappingOp], left.getEvaluable(), right1.getEvaluable(),
                                                                new Position( tokens.get( start ),
                                                                              tokens.get( position + right1.getMatchLength() - 1 ) ) );
                                // position is just past the operator here, so a single-token left
                                // side, the operator and a single-token right side give 1 + 2 = 3
                                // tokens from start.
                                right1.modify( right1.getMatchLength() + position - start, calc );
                                return right1;
                            } else {
                                throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( position ) );
                            }
                        default:
                            break;
                    }

                    // No range operator follows, so the left operand is returned as parsed, with
                    // its own match length.
                    return left;
                }
        }
        return null;
    }
}
