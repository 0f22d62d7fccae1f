/*
 * Parses an if-then statement, with an optional else part, into a BranchFormula. The condition,
 * the then part and the else part all come from ExpressionRules.expressionRule. The rule starts
 * only on a token of type 400 and otherwise returns null. After that, a missing condition, then
 * keyword or branch throws a FormulaParserException. If the else is directly followed by another
 * type 400 token, that part is parsed by recursing into ExpressionRules.ifThenRule, so else-if
 * chains become nested BranchFormula nodes. The condition's ParseResult is reused for the return,
 * with its count covering every token from the if token onward.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.BranchFormula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.FormulaSequence;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Rule for the BASIC if-then-else statement.
 * <ul>
 * <li>IF condition THEN statementlist1
 * <li>IF condition THEN statementlist1 ELSE statementlist
 * </ul>
 */
public class IfThenRule extends Rule
{

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int offset, ParseContext context ) throws FormulaException
    {
        List<Token> tokens = context.getTokens();
        if( tokens.get( offset ).getType() == 400 )
        {
            int pos = offset + 1;
            ParseResult prCond = ExpressionRules.expressionRule.parse( pos, context );
            if( prCond != null )
            {
                // pos now points at the token after the condition, which must be of type 401 for
                // the statement to continue.
                pos += prCond.getKind();
                Token tDur = tokens.get( pos );
                if( tDur.getType() == 401 )
                {
                    pos++;
                    ParseResult prThen = ExpressionRules.expressionRule.parse( pos, context );
                    if( prThen != null )
                    {
                        pos += prThen.getKind();
                        //optional semicolon followed by else is still allowed
                        tDur = tokens.get( pos );
                        // The separator is skipped only when an else follows it directly and the
                        // then part is not a FormulaSequence. Otherwise pos stays on the
                        // separator, and it is left for the caller.
                        if( tDur.getType() == 59 && tokens.get( pos + 1 ).getType() == 402
                            && !( prThen.getFormula() instanceof FormulaSequence ) )
                        {
                            pos++;
                            tDur = tokens.get( pos );
                        }
                        // tDur is either the token after the then part or, after the skip above,
                        // the token after the separator.
                        if( tDur.getType() == 402 )
                        {
                            pos++;
                            ParseResult prElse;
                            //allow elseif tokens
                            if( pos < tokens.size() && tokens.get( pos ) != null && tokens.get( pos ).getType() == 400 )
                            {
                                // The nested if-then result becomes this node's else part.
                                prElse = ExpressionRules.ifThenRule.parse( pos, context );
                            }
                            else
                            {
                                prElse = ExpressionRules.expressionRule.parse( pos, context );
                            }
                            if( prElse != null )
                            {
                                pos += prElse.getKind();
                                //create if-then-else node
                                BranchFormula ifNode = new BranchFormula( 0 );
                                ifNode.setCondition( prCond.getFormula() );
                                ifNode.setThenPart( prThen.getFormula() );
                                ifNode.setElsePart( prElse.getFormula() );
                                // The location runs from the if token to the last token of the
                                // else part.
                                ifNode.setLocation( new TextRange( tokens.get( offset ), tokens.get( pos - 1 ) ) );
                                // Count example: an if token at offset 0 with 3 condition tokens,
                                // a then token, 1 then-part token, an else token and 1 else-part
                                // token leaves pos at 8, so the count is 8.
                                prCond.update( pos - offset, ifNode );
                                return prCond;
                            }
                            else
                            {
                                throw FormulaParserException.create( "ExpressionRequired", true, tokens.get( pos ) );
                            }
                        }

                        //create if-then node
                        BranchFormula ifNode = new BranchFormula( 0 );
                        ifNode.setCondition( prCond.getFormula() );
                        ifNode.setThenPart( prThen.getFormula() );
                        ifNode.setLocation( new TextRange( tokens.get( offset ), tokens.get( pos - 1 ) ) );
                        prCond.update( pos - offset, ifNode );
                        return prCond;
                    }
                    else
                    {
                        throw FormulaParserException.create( "ExpressionRequired", true, tokens.get( pos ) );
                    }
                }
                else
                {
                    throw FormulaParserException.create( "KeywordRequired", true, tDur, new Object[] { "then" } );
                }
            }
            else
            {
                throw FormulaParserException.create( "ExpressionRequired", true, tokens.get( pos ) );
            }
        }
        return null;
    }

}
