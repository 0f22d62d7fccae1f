/*
 * Parses a primary operand together with any suffixes after it. The first token's type picks the
 * operand rule, for example ifRule for 400 and groupRule for 40, with operandRule as the fallback.
 * If a type 91 token follows, suffixRule runs repeatedly. Each suffix wraps the node built so far
 * in an Operation of type 134, so suffixes nest from left to right. The rule never returns null: a
 * missing operand throws.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.Operation;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

/**
 * <pre>
 * expr
 * case
 * expr[test]
 * expr[]
 * </pre>
 */
public class PostfixRule extends Rule
{

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int pos, ParseContext ctx ) throws FormulaException
    {
        ParseResult operand;
        // parse operand
        Token base = ctx.getTokens().get( pos );
        switch( base.getType() )
        {
            case 410:
            {
                operand = ExpressionRules.stringRule.parse( pos, ctx );
                break;
            }
            case 400:
            {
                operand = ExpressionRules.ifRule.parse( pos, ctx );
                break;
            }
            // Both loop keywords go to loopRule, which itself tells the do and while forms apart.
            case 422:
            case 430:
            {
                operand = ExpressionRules.loopRule.parse( pos, ctx );
                break;
            }
            case 40:
            {
                operand = ExpressionRules.groupRule.parse( pos, ctx );
                break;
            }
            case 420:
            {
                operand = ExpressionRules.selectRule.parse( pos, ctx );
                break;
            }
            case 720:
            {
                operand = ExpressionRules.callRule.parse( pos, ctx );
                break;
            }
            default:
            {
                operand = ExpressionRules.operandRule.parse( pos, ctx );
                break;
            }
        }
        // Past this check, j starts right after the operand and moves past each matched suffix.
        if( operand != null )
        {
            // allow separation and continue
            int j = pos + operand.getKind();
            // When no type 91 token follows, the operand is returned as is and no suffix is
            // attached.
            if( ctx.getTokens().get( j ).getType() != 91 )
            {
                return operand;
            }
            FormulaNode op = operand.getFormula();
            ParseResult suffix;
            // Loops until suffixRule returns null; for an operand x with suffixes s1 and s2 the
            // result is Operation(134, s2, Operation(134, s1, x)).
            while( (suffix = ExpressionRules.suffixRule.parse( j, ctx )) != null )
            {
                // (expr)[]... or ID[]...
                j += suffix.getKind();
                // The range always starts at the operand's first token and ends at the last token
                // of the newest suffix.
                op = new Operation( 134, suffix.getFormula(), op, new TextRange( ctx.getTokens().get( pos ), ctx
                    .getTokens().get( j - 1 ) ) );
            }
            // store correct result
            operand.update( j - pos, op );
            return operand;
        }
        // Reached when the chosen operand rule returns null.
        throw FormulaParserException.create( "ExpressionRequired", true, base );
    }

}
