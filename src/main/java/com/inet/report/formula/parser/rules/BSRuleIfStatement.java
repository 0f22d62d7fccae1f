/*
 * Parses a Basic-syntax If statement from the shared token list into a Branch node, and returns
 * null when the first token is not "if". Each pass of the do-while loop reads one condition, the
 * required "then", and a block in one of two forms. The first form is a multi-line block, opened
 * by a type-59 token and closed by "end if", "else" or "elseif". The second is an inline block
 * parsed by the non-break line-sequence rule. A plain If/Else yields an IF branch. Once an
 * "elseif" appears, the statement becomes a MULTIIF branch whose condition and block lists grow on
 * each pass and are copied into arrays after the loop. The match length covers every token from
 * "if" to the last one consumed.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Branch;
import com.inet.report.formula.ast.Objekt;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * IFSTATEMENT = If EXPRESSION (LINESEQUENCE ("end if" / "elseif" /"else"))
 *  !(EXPRESSION "then" LINESEQUENCE_NON_BREAK ( "else" LINESEQUENCE_NON_BREAK )?)"
 *
 */
public class BSRuleIfStatement extends RuleBase
{
    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue( int startIndex, ParserContext parserContext ) throws FormulaException
    {
        List<Token> tokenList = parserContext.getTokenList();
        int pos = startIndex;
        Token token;

        // The "if" token is consumed here, so pos already points at the condition when the check
        // passes; on a mismatch pos is dropped and null is returned.
        token = tokenList.get( pos++ );
        // "if"
        if( token.getType() == 400 )
        {
            // isMultiple turns true once the statement has become MULTIIF and then stays true,
            // while multipleBlock only says whether the current pass ended with elseif and so
            // whether the loop runs again.
            boolean isMultiple = false;
            Branch ifBranch = null;
            // Condition and block lists of a MULTIIF branch, kept in step so that entry i of
            // multipleCases guards entry i of multipleBlocks; both stay null for a plain If.
            ArrayList<Evaluable> multipleCases = null;
            ArrayList<Evaluable> multipleBlocks = null;
            // stays set across iterations until a block ends the statement
            boolean multipleBlock = false;

            do
            {
                // The condition is any value-producing expression; if none can be parsed,
                // BoolExpressionRequired is reported at the current token.
                ParserReturnValue subMatch = BasicRuleSet.RULE_HASVALUE.getParsedValue( pos, parserContext );
                if( subMatch == null )
                {
                    throw FormulaParserException.create( ErrorCode.BoolExpressionRequired, false, tokenList.get( pos ) );
                }
                final ParserReturnValue condition = subMatch;

                pos += condition.getMatchLength();

                Token conditionEndToken = tokenList.get( pos++ );
                // "then"
                if( conditionEndToken.getType() != 401 )
                {
                    // --pos steps back so the error points at the token that stood where "then"
                    // was expected.
                    throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokenList.get( --pos ), "then" );
                }

                final ParserReturnValue thenNode;
                ParserReturnValue elseNode = null;

                // A type-59 token right after "then" selects the multi-line form; any other token
                // starts an inline block.
                if( tokenList.get( pos ).getType() == 59 )
                {
                    // Skips the run of break tokens so the line sequence starts at the first
                    // statement.
                    pos = skipSemiTokens( pos, parserContext );

                    subMatch = BasicRuleSet.RULE_LINESEQUENCE.getParsedValue( pos, parserContext );
                    if( subMatch == null )
                    {
                        throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokenList.get( pos ) );
                    }
                    thenNode = subMatch;

                    pos += thenNode.getMatchLength();

                    // The token that stopped the line sequence is consumed here and decides how
                    // the block ends; the sequence stops there because the line rule returns null
                    // for a token that cannot begin a line.
                    switch( tokenList.get( pos++ ).getType() )
                    {
                        // "else"
                        case 402:
                            if( tokenList.get( pos ).getType() == 59 )
                            {
                                pos = skipSemiTokens( pos, parserContext );
                            }
                            // An else block ends the whole statement, so the loop must not run
                            // again even if earlier passes ended with elseif.
                            multipleBlock = false;

                            //parse else block
                            elseNode = BasicRuleSet.RULE_LINESEQUENCE.getParsedValue( pos, parserContext );
                            if( elseNode == null )
                            {
                                throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokenList.get( pos ) );
                            }
                            pos += elseNode.getMatchLength();
                            // This branch consumes the closing "end" and "if" itself, and token is
                            // reassigned to that final "if".
                            Token endToken = tokenList.get( pos++ );
                            if( endToken.getType() != 404 )
                            {
                                throw FormulaParserException.create( ErrorCode.KeywordRequired, true, endToken, "end" );
                            }
                            token = tokenList.get( pos++ );
                            if( token.getType() != 400 )
                            {
                                throw FormulaParserException.create( ErrorCode.KeywordRequired, true, token, "if" );
                            }
                            break;

                        // "elseif"
                        case 403:
                            // The elseif token has already been consumed, so the next pass starts
                            // right at its condition.
                            multipleBlock = true;
                            break;

                        // "end if"
                        case 404:
                            // "end" must be followed by a separate "if" token; both are consumed.
                            if( tokenList.get( pos++ ).getType() != 400 )
                            {
                                throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokenList.get( --pos ), "if" );
                            }

                            multipleBlock = false;
                            break;

                        default:
                            throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokenList.get( --pos ), "end if", "else", "elseif" );
                    }

                }
                else
                {
                    // Inline form: statements are parsed without line breaks between them, and an
                    // empty match counts as a missing expression.
                    thenNode = BasicRuleSet.RULE_LINESEQUENCE_NB.getParsedValue( pos, parserContext );
                    if( thenNode == null || thenNode.getMatchLength() == 0 )
                    {
                        throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokenList.get( pos ) );
                    }
                    pos += thenNode.getMatchLength();

                    // Unlike the multi-line form, the ending token is only peeked here and is
                    // consumed only for else or elseif; any other token is left for the caller.
                    switch( tokenList.get( pos ).getType() )
                    {
                        // "else"
                        case 402:
                            pos += 1;

                            elseNode = BasicRuleSet.RULE_LINESEQUENCE_NB.getParsedValue( pos, parserContext );
                            if( elseNode == null || elseNode.getMatchLength() == 0 )
                            {
                                throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokenList.get( pos ) );
                            }
                            pos += elseNode.getMatchLength();
                            multipleBlock = false;
                            break;

                        // "elseif"
                        case 403:
                            pos += 1;

                            multipleBlock = true;
                            break;
                        default:
                            // With no else or elseif the inline statement ends here and the loop
                            // stops.
                            multipleBlock = false;
                            break;
                    }
                }

                // isMultiple keeps later passes in MULTIIF mode, so the last case, ended by else
                // or end if, is still appended. Example: if a then x elseif b then y else z end if
                // gives cases [a, b], blocks [x, y] and default block z.
                if( multipleBlock || isMultiple )
                {
                    // Only the first elseif pass creates the MULTIIF branch and its lists; later
                    // passes reuse them.
                    if( ifBranch != null && multipleCases != null && multipleBlocks != null )
                    {
                        // its already initialized
                        isMultiple = true;
                    }
                    else
                    {
                        ifBranch = new Branch(Branch.Type.MULTIIF);
                        isMultiple = true;
                        multipleCases = new ArrayList<Evaluable>();
                        multipleBlocks = new ArrayList<Evaluable>();
                    }

                    multipleCases.add( condition.getEvaluable() );

                    //set then block
                    if( thenNode.getEvaluable() != null )
                    {
                        multipleBlocks.add( thenNode.getEvaluable() );
                        }
                    else
                    {
                        // An empty then block still gets an entry, a new Objekt(2400, ...) at the
                        // current token's position, so both lists keep the same length.
                        multipleBlocks.add( new Objekt( 2400, token.getPosition() ) );
                    }

                    //use default block if it occurs
                    if( elseNode != null )
                    {
                        // A default block means this is the final pass.
                        multipleBlock = false;

                        if( elseNode.getEvaluable() != null )
                        {
                            ifBranch.setDefaultBlock( elseNode.getEvaluable() );
                        }
                        else
                        {
                            ifBranch.setDefaultBlock( new Objekt( 2400, token.getPosition() ) );
                        }
                    }

                }
                else
                {
                    // Without any elseif the loop runs once and a plain IF branch is built; the
                    // else block is set only when one was parsed.
                    ifBranch = new Branch(Branch.Type.IF);
                    ifBranch.setCondition( condition.getEvaluable() );

                    //set "then" block
                    if( thenNode.getEvaluable() != null )
                    {
                        ifBranch.setThenBlock( thenNode.getEvaluable() );
                    }
                    else
                    {
                        ifBranch.setThenBlock( new Objekt( 2400, token.getPosition() ) );
                    }

                    //set "else" block
                    if( elseNode != null )
                    {
                        ifBranch.setElseBlock( elseNode.getEvaluable() );
                    }
                }

            }
            while( multipleBlock );

            // Both lists exist only in MULTIIF mode, so a plain IF branch keeps just its
            // condition, then block and else block.
            if( multipleCases != null && multipleBlocks != null )
            {
                ifBranch.setBlocks( multipleBlocks.toArray( new Evaluable[multipleBlocks.size()] ) );
                ifBranch.setCases( multipleCases.toArray( new Evaluable[multipleCases.size()] ) );
            }

            // pos - 1 is the last consumed token, so the position spans from "if" to the final
            // token of the statement.
            ifBranch.setPosition( new Position( tokenList.get( startIndex ), tokenList.get( pos - 1 ) ) );

            return new ParserReturnValue( pos - startIndex, ifBranch );
        }
        else
        {
            return null;
        }
    }
}
