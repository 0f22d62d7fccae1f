/*
 * Parses a select block whose subject comes from ParseRules.expressionRule, whose case values come
 * from ParseRules.relationalOperandRule and whose branch bodies come from ParseRules.blockRule.
 * Each case line is collected as a list of values paired with one body. At the end the pairs are
 * flattened into two parallel arrays on the ConditionalNode, so each when value sits at the same
 * index as its result. A case else body becomes the default expression. The subject's ParseResult
 * is reused as the return value, carrying the full token count and either the node or null when no
 * branch produced a statement.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.ConditionalNode;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches a <code>select case … case … case else … end select</code> block, producing a
 * {@link ConditionalNode} of type {@link ConditionalNode.ConditionType#SELECT} with arrays of
 * case values and their result expressions.
 */
public class SelectCaseRule extends ParseRule
{
    @Override
    public ParseResult parse( int pos, ParseContext context ) throws FormulaException
    {
        List<Token> tokens = context.getTokens();
        Token startToken = tokens.get( pos );

        if( startToken.getType() == 410 )
        {
            int nextPos = pos + 1;
            boolean elseFound = false;
            // stays true as long as no branch produced a statement
            boolean op = true;

            // The token right after 410 must be 411; the increment consumes it either way, so the
            // error reports nextPos - 1.
            if( tokens.get( nextPos++ ).getType() != 411 )
            {
                throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( nextPos - 1 ), new Object[]{ "case" } );
            }

            ConditionalNode conditionalNode = new ConditionalNode( ConditionalNode.ConditionType.SELECT );
            // Counts every case value parsed, including values of branches whose body is dropped;
            // it only decides whether the arrays are built and sizes them.
            int valueCount = 0;
            List<List<Evaluable>> caseValueLists = new ArrayList<List<Evaluable>>();
            List<Evaluable> caseResults = new ArrayList<Evaluable>();
            ParseResult expressionResult = ParseRules.expressionRule.parse( nextPos, context );

            if( expressionResult == null )
            {
                throw FormulaParserException.create( ErrorCode.ValueRequired, true, tokens.get( nextPos ), new Object[]{} );
            }

            nextPos = skipSeparators( nextPos + expressionResult.getValueType(), context );
            Token localToken = tokens.get( nextPos );

            // Each pass handles one branch, starting on a 411 token; any other token ends the list
            // and must begin the closing pair.
            while( localToken.getType() == 411 )
            {
                nextPos++;
                if( tokens.get( nextPos ).getType() == 402 )
                {
                    // Only a second else is rejected; ordinary case branches may still follow an
                    // else.
                    if( elseFound )
                    {
                        throw FormulaParserException.create( ErrorCode.CaseElseOnlyOnce, false, tokens.get( nextPos ), new Object[]{} );
                    }

                    nextPos++;
                    nextPos = skipSeparators( nextPos, context );
                    ParseResult blockResult = ParseRules.blockRule.parse( nextPos, context );

                    if( blockResult == null )
                    {
                        throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( nextPos ), new Object[]{} );
                    }

                    nextPos += blockResult.getValueType();
                    // A body that produced no node sets no default and leaves op unchanged.
                    if( blockResult.getValue() != null )
                    {
                        conditionalNode.setDefaultExpr( blockResult.getValue() );
                        op = false;
                    }

                    elseFound = true;
                    localToken = tokens.get( nextPos );
                    continue;
                }

                List<Evaluable> caseValues = new ArrayList<Evaluable>();
                ParseResult valueResult = null;
                // Case values use relationalOperandRule, not expressionRule, so each
                // comma-separated value is parsed by that narrower rule.
                valueResult = ParseRules.relationalOperandRule.parse( nextPos, context );
                if( valueResult == null )
                {
                    throw FormulaParserException.create( ErrorCode.ValueRequired, true, tokens.get( nextPos ), new Object[]{} );
                }

                nextPos += valueResult.getValueType();
                caseValues.add( valueResult.getValue() );
                valueCount++;
                localToken = tokens.get( nextPos );
                while( localToken.getType() == 44 )
                {
                    nextPos++;
                    valueResult = ParseRules.relationalOperandRule.parse( nextPos, context );
                    if( valueResult == null )
                    {
                        throw FormulaParserException.create( ErrorCode.BoolExpressionRequired, false, tokens.get( nextPos ), new Object[]{} );
                    }

                    nextPos += valueResult.getValueType();
                    caseValues.add( valueResult.getValue() );
                    valueCount++;
                    localToken = tokens.get( nextPos );
                }

                // After the values, a type 59 or 58 token is required before the body;
                // skipSeparators then starts from that token.
                if( localToken.getType() != 59 && localToken.getType() != 58 )
                {
                    throw FormulaParserException.create( ErrorCode.LinebreakRequired, true, tokens.get( nextPos ), new Object[]{} );
                }

                nextPos = skipSeparators( nextPos, context );
                ParseResult blockResult = ParseRules.blockRule.parse( nextPos, context );
                if( blockResult == null )
                {
                    throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( nextPos ), new Object[]{} );
                }
                nextPos += blockResult.getValueType();
                // A branch with an empty body is dropped together with its values, so
                // caseValueLists and caseResults always stay the same length and aligned by index.
                if( blockResult.getValue() != null )
                {
                    op = false;
                    caseValueLists.add( caseValues );
                    caseResults.add( blockResult.getValue() );
                }

                localToken = tokens.get( nextPos );
            }

            // The token just before the closing pair must be 59 or 58, so the last body has to be
            // followed by one of these tokens.
            if( tokens.get( nextPos - 1 ).getType() != 59 && tokens.get( nextPos - 1 ).getType() != 58 )
            {
                throw FormulaParserException.create( ErrorCode.LinebreakRequired, true, tokens.get( nextPos ), new Object[]{} );
            }

            // The second read runs only when the first token is 404, so nextPos - 1 names
            // whichever of the two tokens failed.
            if( tokens.get( nextPos++ ).getType() != 404 || tokens.get( nextPos++ ).getType() != 410 )
            {
                throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( nextPos - 1 ), new Object[]{ "end select" } );
            }

            conditionalNode.setCondition( expressionResult.getValue() );
            if( valueCount > 0 )
            {
                List<Evaluable> whenValues = new ArrayList<Evaluable>( valueCount );
                List<Evaluable> resultValues = new ArrayList<Evaluable>( valueCount );

                // Worked example: case 1, 2 with body A and case 3 with body B give whenValues [1,
                // 2, 3] and resultValues [A, A, B].
                for( int index = 0; index < caseResults.size(); index++ )
                {
                    Evaluable resultValue = caseResults.get( index );

                    for( Evaluable item : caseValueLists.get( index ) )
                    {
                        whenValues.add( item );
                        resultValues.add( resultValue );
                    }
                }

                conditionalNode.setWhenValues( whenValues.toArray( new Evaluable[whenValues.size()] ) );
                conditionalNode.setResultValues( resultValues.toArray( new Evaluable[resultValues.size()] ) );
            }

            // op is still true only when neither a case body nor an else body produced a node; the
            // block is then skipped by count with a null value and no position.
            if( op )
            {
                expressionResult.set( nextPos - pos, null );
            }
            else
            {
                // The position spans from the opening 410 token through the closing 410 token.
                conditionalNode.setPosition( new FormulaPosition( tokens.get( pos ), tokens.get( nextPos - 1 ) ) );
                expressionResult.set( nextPos - pos, conditionalNode );
            }

            return expressionResult;
        }

        return null;
    }
}
