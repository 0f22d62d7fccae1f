/*
 * Parses one comparison or a prefix operator form into a BinaryOperator, or passes a plain operand
 * through unchanged. The leading token picks one of three paths. The first is a one-token prefix
 * operator followed by an operand. The second is a two-token prefix whose second token selects
 * among four operator codes, followed by a full expression. The third is an operand, optionally
 * followed by one infix operator and a second operand. Each path reuses and mutates the
 * ParseResult returned by its sub-rule through set, so the returned length always counts from
 * startIndex. Only one infix operator is consumed; a further operator token is left to the caller.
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

/**
 * Rule, which parses a comparison.
 */
public class ComparisonRule extends ParseRule {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int startIndex, ParseContext context ) throws FormulaException {
        List<Token> tokens = context.getTokens();
        int type = tokens.get( startIndex ).getType();
        // Only the leading token decides the path; the default path is the only one that can
        // return null, meaning the rule does not match here.
        switch (type) {
            case 504:
            case 505:
            case 506:
            case 507: {
                // Token types 504 to 507 have no left operand, so the BinaryOperator gets null as
                // left and the operand parsed right after the operator as right.
                ParseResult parseResult = ParseRules.operandRule.parse( startIndex + 1, context );
                if( parseResult != null ) {
                    // The operand starts at startIndex + 1 and spans getLength() tokens, so its
                    // last token sits at startIndex + getLength(); with a one-token operand the
                    // position covers startIndex to startIndex + 1.
                    FormulaPosition position = new FormulaPosition( tokens.get( startIndex ), tokens
                            .get( startIndex + parseResult
                                    .getLength() ) );
                    BinaryOperator binaryOperator = new BinaryOperator( OPERATOR_TYPES[type], null, parseResult.getEvaluable(),
                            position );
                    // Adds one for the operator token itself, so the length is measured from
                    // startIndex.
                    parseResult.set( parseResult.getLength() + 1, binaryOperator );
                    return parseResult;
                } else {
                    // Reported at the token that should have started the operand.
                    throw FormulaParserException.create( ErrorCode.VariableRequired, true, tokens.get( startIndex + 1 ), new Object[0] );
                }
            }
            case 713: {
                // After token type 713 the next token must be one of four operator tokens;
                // anything else fails with the list given in the error.
                Token token2 = context.getTokens().get( startIndex + 1 );
                switch (token2.getType()) {
                    case 60:
                    case 62:
                    case 710:
                    case 711: {
                        // Unlike the 504 to 507 path, the right side here is a full expression,
                        // parsed after both prefix tokens.
                        ParseResult comparisonResult1 = ParseRules.expressionRule.parse( startIndex + 2, context );
                        if( comparisonResult1 != null ) {
                            BinaryOperator comparison1 = null;
                            switch (token2.getType()) {
                                case 60:
                                    // Each of the four second tokens maps to its own operator
                                    // code; the position is only that second token's, not the
                                    // whole span.
                                    comparison1 = new BinaryOperator( 177, null, comparisonResult1.getEvaluable(), token2
                                            .getPosition() );
                                    break;
                                case 62:
                                    comparison1 = new BinaryOperator( 175, null, comparisonResult1.getEvaluable(), token2
                                            .getPosition() );
                                    break;
                                case 710:
                                    comparison1 = new BinaryOperator( 176, null, comparisonResult1
                                            .getEvaluable(), token2.getPosition() );
                                    break;
                                case 711:
                                    comparison1 = new BinaryOperator( 174, null, comparisonResult1
                                            .getEvaluable(), token2.getPosition() );
                                    break;
                                default:
                                    break;
                            }
                            // Adds the two prefix tokens to the expression length.
                            comparisonResult1.set( 2 + comparisonResult1.getLength(), comparison1 );

                            return comparisonResult1;
                        } else {
                            throw FormulaParserException.create( ErrorCode.VariableRequired, true, context.getTokens().get( startIndex + 2 ), new Object[0] );
                        }
                    }
                    default:
                        throw FormulaParserException.create( ErrorCode.TokenMismatch, false, token2, new Object[] { "<, >, <=, >=" } );
                }
            }
            default: {
                // A null operand means this rule does not apply at startIndex, which is returned
                // as null below.
                ParseResult parseResult2 = ParseRules.operandRule.parse( startIndex, context );
                if( parseResult2 != null ) {
                    // index now points to the token right after the left operand.
                    int index = startIndex + parseResult2.getLength();
                    int operatorType = tokens.get( index ).getType();
                    switch (operatorType) {
                        case 500:
                        case 501:
                        case 502:
                        case 503: {
                            // Skips the operator token so the right operand is parsed after it.
                            index++;
                            ParseResult parseResult3 = ParseRules.operandRule.parse( index, context );
                            if( parseResult3 != null ) {
                                // end is the index after the right operand; for tokens "a op b" at
                                // startIndex 0 with one-token operands, index is 2, end is 3, the
                                // length is 3 and the position covers tokens 0 to 2.
                                int end = index + parseResult3.getLength();
                                parseResult3.set( end - startIndex,
                                        new BinaryOperator( OPERATOR_TYPES[operatorType], parseResult2.getEvaluable(), parseResult3.getEvaluable(),
                                                new FormulaPosition( tokens.get( startIndex ),
                                                        tokens.get( end - 1 ) ) ) );
                                return parseResult3;
                            } else {
                                // Reported at the token after the operator, where the right
                                // operand was expected.
                                throw FormulaParserException.create( ErrorCode.VariableRequired, true, tokens.get( index ), new Object[0] );
                            }
                        }
                        default:
                            // With no operator from 500 to 503 after it, the left operand is
                            // returned with its own length, so a bare operand passes through this
                            // rule.
                            return parseResult2;
                    }
                }
                return null;
            }
        }
    }
}
