/*
 * Parses one grammar level in three ways. A prefix token of type 504 to 507 can be followed by an
 * operand from RuleTable.sumOperatorRule. A type-713 token can be followed by one of four operator
 * tokens and an operand from RuleTable.notNullRule. Otherwise a sumOperatorRule operand is read,
 * optionally followed by a token of type 500 to 503 and a second sumOperatorRule operand. Each
 * path wraps its operands in an Operation and rewrites the operand's ParseResult count so the
 * caller skips every consumed token. A matched prefix or infix token with nothing after it throws
 * instead of returning null.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.Operation;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * A comparison expression has
 * <p/>
 * &lt;operand&gt;
 * <p/>
 * &lt;operand&gt; &lt;operator&gt; &lt;operand&gt;
 * <p/>
 * or a unary operator followed by an operand.
 * <p/>
 * It is RuleTable#comparisonRule
 */
public class ComparisonRule2 extends Rule
{
    /**
     * Parse comparison expressions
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
        int tokenType = arrTokens.get(nTokenIdx).getType();
        // unary operator
        switch( tokenType )
        {
            case 504:
            case 505:
            case 506:
            case 507:
                // parse next
                ParseResult resLevel7 = RuleTable.sumOperatorRule.parse( nTokenIdx + 1, context );
                if( resLevel7 != null )
                {
                    ParseResult parseResult = resLevel7;
                    // getKind is the operand's token count, so nTokenIdx + kind is the operand's
                    // last token: for a prefix at 4 and an operand on tokens 5, 6 and 7, kind is 3
                    // and the range runs from 4 to 7.
                    TextRange pos = new TextRange( arrTokens.get(nTokenIdx), arrTokens.get(nTokenIdx + parseResult.getKind() ));
                    // In the unary form the left operand is null, and the code comes from
                    // tokenCodes, so types 504 to 507 give 176, 177, 174 and 175.
                    Operation operator = new Operation( tokenCodes[ tokenType ], null, parseResult.getFormula(), pos );

                    // The operand's result object is reused, and adding 1 counts the prefix token
                    // itself.
                    parseResult.update(parseResult.getKind() + 1, operator  );
                    return parseResult;
                }
                else
                {
                    // A prefix without an operand is an error rather than null, reported at the
                    // token after the prefix.
                    throw FormulaParserException.create("ValueRequired",true, arrTokens.get(nTokenIdx + 1));
                }

            // A type-713 token must be followed by one of the four types below; any other second
            // token throws TokenMismatch listing the expected operators.
            case 713:
                Token secondToken = arrTokens.get(nTokenIdx + 1);

                switch(secondToken.getType())
				{
					case 60:
					case 62:
					case 710:
					case 711:
						// The operand starts after both prefix tokens and comes from notNullRule,
						// the top of the RuleTable chain, not from sumOperatorRule.
						ParseResult argumentResultLevel8 = RuleTable.notNullRule.parse(nTokenIdx + 2, context);
						if(argumentResultLevel8 != null)
						{
							ParseResult parseResult = argumentResultLevel8;
							Operation operation = null;
							// Each second token maps to a code written inline here rather than
							// read from tokenCodes, and the location covers only the second token.
							switch (secondToken.getType())
							{
								case 60:
									operation = new Operation( 177, null, parseResult.getFormula(), secondToken.toRange() );
									break;
								case 62:
									operation = new Operation( 175, null, parseResult.getFormula(), secondToken.toRange() );
									break;
								case 710:
									operation = new Operation( 176, null, parseResult.getFormula(), secondToken.toRange() );
									break;
								case 711:
									operation = new Operation( 174, null, parseResult.getFormula(), secondToken.toRange() );
									break;
							}
							// Two prefix tokens plus the operand's count, so a 1-token operand
							// gives a total of 3.
							parseResult.update( 2 + argumentResultLevel8.getKind(), operation );
							return parseResult;
						}
						else
						{
							throw FormulaParserException.create("ValueRequired",true, arrTokens.get(nTokenIdx + 2));
						}

					default:
                        // incorrect type of operator
						throw FormulaParserException.create("TokenMismatch",false, secondToken, "<, >, <=, >=");

                }

        }


        // no operator found
            ParseResult resLevel7 = RuleTable.sumOperatorRule.parse( nTokenIdx, context );
            // When sumOperatorRule returns null, nothing starts an operand at this index and null
            // is returned.
            if (resLevel7 != null)
            {
                int nStartIdx = nTokenIdx;
                // nTokenIdx now points just past the left operand, where an infix token may stand.
                nTokenIdx += resLevel7.getKind();

                // load actual token
                int thisTokenType = arrTokens.get(nTokenIdx).getType();
                switch( thisTokenType )
                {
                    // keyword
                    case 500:
                    case 501:
                    case 502:
                    case 503:
                        // The right operand also comes from sumOperatorRule, so in a op b op c
                        // parsing stops after b and the second op is left for the caller.
                        nTokenIdx++;
                        ParseResult partResult = RuleTable.sumOperatorRule.parse(nTokenIdx, context);
                        if (partResult != null)
                        {
                            nTokenIdx += partResult.getKind();
                            // nTokenIdx - 1 is the right operand's last token, so the range spans
                            // from the left operand's start to the right operand's end.
                            TextRange pos = new TextRange(arrTokens.get(nStartIdx), arrTokens.get(nTokenIdx - 1));
                            Operation operator = new Operation( tokenCodes[ thisTokenType ], resLevel7.getFormula(), partResult.getFormula(), pos );

                            // The count is measured from nStartIdx: a 2-token left operand, the
                            // operator and a 1-token right operand give 4.
                            partResult.update(nTokenIdx - nStartIdx, operator);
                            return partResult;
                        }
                        else
                        {
                            // The error points at the failed operand start.
                            throw FormulaParserException.create("ValueRequired", true, arrTokens.get(nTokenIdx));
                        }
                    default:
                        // Without an infix token, the left operand's result is returned unchanged.
                        return resLevel7;
                }
            }
            else
            {
                return null;
            }

        }

}
