package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FieldReference;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Operation;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * A rule for parsing a field reference, optionally followed by arguments.
 */
public class VariableRule extends Rule
{
    /**
     * Parse a field reference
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
        // Only type 300 starts a field reference; any other token returns null.
        if( token.getType() == 300 )
        {
            FieldReference fieldReference = new FieldReference(token.getText(), token.toRange());
            ParseResult parseResult = new ParseResult(1, fieldReference);

            ParseResult newResult = null;
            int nStartIdx = nTokenIdx;
            // The reference uses one token, so argument parsing begins at the next one.
            nTokenIdx = nTokenIdx + 1;
            
            newResult = RuleTable.argumentRule.parse(nTokenIdx, context);
            while (newResult != null)
            {
                nTokenIdx += newResult.getKind();
                // Every argument group wraps the current formula in operation 134, and the token
                // count reaches the end of that group.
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
