/*
 * Parses an entire formula. Leading type-59 tokens are skipped, and a type-1000 token right away
 * gives an empty ConstantNode with a count of 0. Otherwise statements from
 * ExpressionRules.powerRule, separated by type-59 tokens, are read, keeping a single statement as
 * its own node and collecting two or more into a FormulaSequence. Afterwards the current token
 * must be type 1000, or an UnfinishedFormula exception covering the remaining tokens is thrown.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaFunctions;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.FormulaSequence;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Parses a sequence of statements separated by semicolons up to the end of the formula.
 */
public class StatementsRule extends Rule
{
    /**
     * Parse for statements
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
        int nStartIdx = nTokenIdx;
        while (arrTokens.get(nTokenIdx).getType() == 59)
        {
        	nTokenIdx++;
        }
        // The empty result reports a count of 0 even if leading separators were skipped.
        if (arrTokens.get(nTokenIdx).getType() == 1000)
        {
            // empty formula
            return new ParseResult( 0, new com.inet.report.formula.ConstantNode( null, 2400, arrTokens.get( nTokenIdx ).toRange() ) );
        }
        ParseResult parseResult = ExpressionRules.powerRule.parse(nTokenIdx, context);
        if(parseResult != null)
        {
            nTokenIdx += parseResult.getKind();

			FormulaSequence formulaSequence = null;

			while (arrTokens.get(nTokenIdx).getType() == 59)
            {
                nTokenIdx++;

                // Consecutive or trailing separators are skipped, and continue re-tests the loop
                // condition, which stops on the type-1000 token.
                if(arrTokens.get(nTokenIdx).getType() == 1000 || arrTokens.get(nTokenIdx).getType() == 59)
                {
                    continue;
                }
		        ParseResult stat = ExpressionRules.powerRule.parse(nTokenIdx, context);
				// A statement that does not parse ends the loop, and the check below then reports
				// the rest as unfinished.
				if (stat == null)
				{
					break;
				}
				if (formulaSequence == null)
				{
					formulaSequence = new FormulaSequence();
					formulaSequence.add(parseResult.getFormula());
				}
				formulaSequence.add(stat.getFormula());
				nTokenIdx += stat.getKind();
            }
			if (formulaSequence != null)
			{
				// This count runs from nStartIdx and includes leading separators; without a
				// sequence, the first result keeps powerRule's own count.
				parseResult.update( nTokenIdx - nStartIdx, formulaSequence );
			}
        }
        // This is also reached when the first statement failed to parse; that token is not type
        // 1000, so the rule throws there and never returns null.
        Token lb = arrTokens.get(nTokenIdx);
        if (lb.getType() != 1000 && lb.getType() != 1000)
        {
            throw FormulaFunctions.newFormulaException(FormulaParserException.create("UnfinishedFormula", true, lb), new TextRange(lb, arrTokens.get(arrTokens.size() - 1)));
        }
        return parseResult;
    }

    
}
