/*
 * Parses an IS token followed by one of four comparison operators and an expression into a single
 * Operation. That operation's left operand is null and its right operand is the expression. Any
 * other token after IS raises TokenMismatch listing the accepted comparators, and a missing
 * expression raises ExpressionRequired. Tokens other than IS return null.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.EvaluableInternal;
import com.inet.report.formula.ast.Operation;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Rule for "IS [COMPARATOR] [EXPR]"
 */
public class CRRuleIs extends RuleBase {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue( int position, ParserContext context ) throws FormulaException {

        List<Token> tokens = context.getTokenList();

        Token token = tokens.get( position );
        if( token.getType() == 713 ) {
            // The comparator is read one token ahead and the expression is parsed two tokens
            // ahead, without advancing position.
            token = tokens.get( position + 1 );
            switch( token.getType() ) {
                case 60:
                case 62:
                case 710:
                case 711:
                    ParserReturnValue v = CrystalRuleSet.RULE_UNSAVECAPS.getParsedValue( position + 2, context );

                    if( v != null ) {
                        Operation calc = null;
                        // Each comparator token type selects its own operation code; the node
                        // first takes the comparator's position, which is replaced below.
                        switch( token.getType() ) {
                            case 60:
                                calc = new Operation( 177, null, v.getEvaluable(), token.getPosition() );
                                break;
                            case 62:
                                calc = new Operation( 175, null, v.getEvaluable(), token.getPosition() );
                                break;
                            case 710:
                                calc = new Operation( 176, null, v.getEvaluable(), token.getPosition() );
                                break;
                            case 711:
                                calc = new Operation( 174, null, v.getEvaluable(), token.getPosition() );
                                break;
                            default:
                                break;
                        }
                        // The match length adds the IS and comparator tokens to the expression's,
                        // e.g. 2 + 1 = 3 for a single-token expression, and the evaluable becomes
                        // the new operation.
                        v.modify( 2 + v.getMatchLength(), calc );
                        // The span is widened to run from the IS token to the last token of the
                        // expression.
                        if( v.getEvaluable() != null && v.getEvaluable() instanceof EvaluableInternal ) {
                            ((EvaluableInternal)v.getEvaluable())
                                               .setPosition( new Position( tokens.get( position ), tokens.get( position + v.getMatchLength() - 1 ) ) );

                        }
                        return v;
                    } else {
                        throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( position + 2 ) );
                    }

                default:
                    throw FormulaParserException.create( ErrorCode.TokenMismatch, false, token, "<", ">", "<=", ">=" );
            }
        }
        return null;
    }
}
