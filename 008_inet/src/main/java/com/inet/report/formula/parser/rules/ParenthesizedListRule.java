/*
 * Parses a type-40 token, one or more statements from ExpressionRules.powerRule separated by
 * type-59 or type-58 tokens, and a closing type-41 token. It then applies any number of trailing
 * ExpressionRules.parenthesizedRule results as code-134 Operations. A single statement stays as
 * its own node, while two or more are collected into a FormulaSequence. An immediately closed pair
 * yields a ConstantNode with a null value and type 2400. The first statement's ParseResult carries
 * the final node and the total count.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.ConstantNode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.FormulaSequence;
import com.inet.report.formula.LocatedFormula;
import com.inet.report.formula.Operation;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * A parenthesized expression has the form ( &lt;statements&gt; ) where the statements are separated
 * by ; or :, optionally followed by parenthesized arguments.
 */
public class ParenthesizedListRule extends Rule
{
    /**
     * Parse arguments, returns the parse result.
     * 
     * @param nTokenIdx the index of the starting token for this Rule
     * @param context the parse context
     * @return the ParseResult or <code>null</code>
     */
    @Override
    public ParseResult parse( int nTokenIdx, ParseContext context ) throws FormulaException
    {
        ParseResult parseResult;
        ParseResult stat;
        List<Token> arrTokens = context.getTokens();
        int nStartIdx = nTokenIdx;

        // Returns null without consuming anything when the first token is not type 40.
        if( arrTokens.get( nTokenIdx ).getType() == 40 )
        {
            nTokenIdx++;

            // An empty pair counts as two tokens, and its constant is located at the closing token
            // only.
            if( arrTokens.get( nTokenIdx ).getType() == 41 )
            {
              // empty
              return new ParseResult( 2, new ConstantNode( null, 2400, arrTokens.get( nTokenIdx ).toRange() ) );
            }
            parseResult = ExpressionRules.powerRule.parse( nTokenIdx, context );
            if( parseResult != null )
            {
                nTokenIdx += parseResult.getKind();

                FormulaNode formulaNode = null;

				// stat starts as the first statement, so if no later statement fails, the error
				// below names ';' rather than ')'.
				stat = parseResult;
				while (arrTokens.get(nTokenIdx).getType() == 59 || arrTokens.get(nTokenIdx).getType() == 58)
				{
					nTokenIdx++;
                    // Dürfen mehrere ; hintereinander sein
                    if(arrTokens.get(nTokenIdx).getType() == 41 || arrTokens.get(nTokenIdx).getType() == 59 || arrTokens.get(nTokenIdx).getType() == 58)
                    {
                        // Repeated separators, or a separator right before the closing token, are
                        // skipped; continue re-tests the loop condition on the new token.
                        continue;
                    }
					stat = ExpressionRules.powerRule.parse(nTokenIdx, context);
					if (stat == null)
					{
						// A separator followed by something powerRule cannot parse stops the loop,
						// and stat stays null for the closing check.
						break;
					}
					// The sequence is created only once a second statement exists, and the first
					// statement is added to it then, so (a; b; c) holds a, b and c.
					if (formulaNode == null)
					{
						FormulaSequence formulaSequence = new FormulaSequence();
						formulaNode = formulaSequence;
						formulaSequence.add(parseResult.getFormula());
					}
					((FormulaSequence)formulaNode).add(stat.getFormula());
					nTokenIdx += stat.getKind();
				}
				if (formulaNode == null)
				{
					formulaNode = parseResult.getFormula();
				}

                // The closing token is required; otherwise the error names ')' if a statement
                // failed to parse and ';' otherwise.
                if( arrTokens.get( nTokenIdx ).getType() == 41 )
                {
                    nTokenIdx++;
                }
                else
                {
                	if (stat == null)
                	{
                		throw FormulaParserException.create("TokenMismatch", false, arrTokens.get(nTokenIdx), ")");
                	}
                	else
                	{
                		throw FormulaParserException.create("TokenMismatch", false, arrTokens.get(nTokenIdx), ";");
                	}
                }

				// Each trailing group wraps the current node as the right operand, so (x)(1)(2)
				// nests as Operation(2, Operation(1, x)), each located at its group's first token.
				stat = ExpressionRules.parenthesizedRule.parse(nTokenIdx, context);
				while (stat != null)
				{
					Token pos3 = arrTokens.get(nTokenIdx);
					formulaNode = new Operation(134,stat.getFormula(), formulaNode, pos3.toRange() );

					nTokenIdx += stat.getKind();

					stat = ExpressionRules.parenthesizedRule.parse(nTokenIdx, context);
				}
				// The count from nStartIdx includes both parentheses and every trailing group, and
				// a LocatedFormula node is then relocated to that whole span.
				parseResult.update( nTokenIdx - nStartIdx, formulaNode );
                if( formulaNode != null && formulaNode instanceof LocatedFormula )
                {
                    ((LocatedFormula) formulaNode).setLocation( new TextRange( arrTokens.get( nStartIdx ), arrTokens.get( nTokenIdx - 1 ) ) );
                }
            }
            else
            {
                throw FormulaParserException.create("ExpressionRequired", true, arrTokens.get(nTokenIdx));
            }
            return parseResult;
        }
        return null;
	}
    
}
