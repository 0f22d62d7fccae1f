package com.inet.report.formula.parser.rules;

import com.inet.report.formula.ConstantNode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Operation;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * A string constant, optionally followed by arguments.
 * <p/>
 * It is RuleTable#concatenationRule
 */
public class ConcatenationRule extends Rule
{
    /**
     * Parse a string constant
     * 
     * @param nTokenIdx the index of the starting token for this Rule
     * @param context the parse context
     * @return the ParseResult or <code>null</code>
     * @throws FormulaException some exception
     */
    @Override
    public ParseResult parse(int nTokenIdx, ParseContext context) throws FormulaException
    {
        List<Token> arrTokens = context.getTokens();
        Token token = arrTokens.get(nTokenIdx);
        // Only a type 263 token starts this rule; any other token returns null so the next rule
        // can be tried.
        if( token.getType() == 263 )
        {
            ConstantNode operand1 = new ConstantNode( token.getText(), 11, token.toRange() );
            ParseResult parseResult = new ParseResult(1, operand1);

            ParseResult newResult = null;
            int nStartIdx = nTokenIdx;
            // The constant uses one token, so argument parsing begins right after it.
            nTokenIdx = nTokenIdx + 1;
            
            newResult = RuleTable.argumentRule.parse(nTokenIdx, context);
            while (newResult != null)
            {
                nTokenIdx += newResult.getKind();
                // Each argument wraps the previous formula as the second operand of operation 134,
                // and the token count grows to cover everything from the constant to the last
                // argument.
                parseResult.update( nTokenIdx - nStartIdx, new Operation( 134, newResult.getFormula(), parseResult.getFormula(), new TextRange(arrTokens.get(nStartIdx), arrTokens.get(nTokenIdx - 1))) );

                newResult = RuleTable.argumentRule.parse(nTokenIdx, context);
            }
            
            return parseResult;
        }
        else 
        {
            return null;
        }
    }
}
