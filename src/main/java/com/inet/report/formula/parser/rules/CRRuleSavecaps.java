/*
 * Parses one statement-level expression by choosing a sub-rule from the first token: a
 * parenthesized capsule, if, select, for, while, ReDim or option, with a variable declaration as
 * the fallback. Any "[...]" indexes that directly follow the parsed value are then applied in
 * order, each wrapping the value so far in an operation 134. The match length grows to cover them.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Operation;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

/**
 * Rule for "SaveCaps"
 */
public class CRRuleSavecaps extends RuleBase {

    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue( int position, ParserContext context ) throws FormulaException {
        // The first token is used both to choose the sub-rule and as the error location if that
        // sub-rule returns null.
        Token token = context.getTokenList().get( position );
        ParserReturnValue returnValue = null;

        // Dispatch on the first token. Every other token falls through to the variable declaration
        // rule.
        switch( token.getType() ) {
            case 40:
                returnValue = CrystalRuleSet.RULE_CAPSULE.getParsedValue( position, context );
                break;
            case 400:
                returnValue = CrystalRuleSet.RULE_IFSTATEMENT.getParsedValue( position, context );
                break;
            case 410:
                returnValue = CrystalRuleSet.RULE_SWITCHCASE.getParsedValue( position, context );
                break;
            case 420:
                returnValue = CrystalRuleSet.RULE_FORSTATEMENT.getParsedValue( position, context );
                break;
            case 422:
            // Both token types lead to the same loop rule.
            case 430:
                returnValue = CrystalRuleSet.RULE_WHILESTATEMENT.getParsedValue( position, context );
                break;
            case 720:
                returnValue = CrystalRuleSet.RULE_REDIM.getParsedValue( position, context );
                break;
            case 730:
                returnValue = CrystalRuleSet.RULE_OPTION.getParsedValue( position, context );
                break;
            default:
                returnValue = CrystalRuleSet.RULE_VARDECL.getParsedValue( position, context );
        }

        if( returnValue != null ) {
            // start stays on the first token so every index position spans from it.
            int start = position;
            position += returnValue.getMatchLength();
            // This peeks without consuming. If no "[" follows, the sub-rule's value and match
            // length are returned unchanged.
            if( context.getTokenList().get( position ).getType() == 91 ) {
                Evaluable value = returnValue.getEvaluable();
                ParserReturnValue result = null;
                // The loop runs at least once here, since the index rule matches a "[" and throws
                // on bad content. It stops at the first token that is not "[".
                while( (result = CrystalRuleSet.RULE_RANGEINDEX.getParsedValue( position, context )) != null ) {
                    position += result.getMatchLength();
                    Position pos = new Position( context.getTokenList().get( start ), context.getTokenList().get( position - 1 ) );
                    value = new Operation( 134, result.getEvaluable(), value, pos );
                }
                // For example, a three-token capsule followed by "[1]" gives a match length of 3 +
                // 3 = 6.
                returnValue.modify( position - start, value );
            }
        } else {
            // Unlike most rules, this one never returns null. A failed sub-rule is an error at the
            // first token.
            throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, token );
        }
        return returnValue;
    }
}
