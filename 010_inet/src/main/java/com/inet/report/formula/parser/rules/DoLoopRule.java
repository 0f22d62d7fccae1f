/*
 * Parses three loop shapes into one AstFormulaBody whose kind number records the shape: do with a
 * leading while/until condition, do with a trailing while/until condition after the loop keyword,
 * and while ending in wend. In each shape the loop node is registered with
 * context.getProfile().addLoop before its condition and body are parsed. The condition then comes
 * from ParseRules.expressionRule and the body from ParseRules.blockRule. The ParseResult that
 * carried the condition is reused as the return value, holding the total tokens consumed and
 * either the loop node or null when the body produced no node.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.AstFormulaBody;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Matches all variants of the <code>do … loop</code> construct: pre-test
 * (<code>do while</code> / <code>do until</code>), post-test
 * (<code>do … loop while</code> / <code>do … loop until</code>), and the
 * <code>while … wend</code> form.
 */
public class DoLoopRule extends ParseRule
{
    @Override
    public ParseResult parse( int pos, ParseContext context ) throws FormulaException
    {
        List<Token> tokens = context.getTokens();
        int nextPos = pos;
        // Post-increment leaves nextPos one past the start token, where the keyword after do or
        // the while condition begins.
        Token startToken = tokens.get( nextPos++ );
        int tokenType = startToken.getType();

        if( tokenType == 422 )
        {
            AstFormulaBody iteratorNode = new AstFormulaBody( AstFormulaBody.LoopKind.DO, startToken.getPosition() );
            // The loop is added to the profile even if parsing later throws or the body turns out
            // empty, and before any loop nested in its body.
            context.getProfile().addLoop( iteratorNode );
            int keywordType = tokens.get( nextPos ).getType();

            // Token types 430 and 431 right after do select the pre-test form; anything else is
            // taken as the start of the body of a post-test loop.
            if( keywordType == 430 || keywordType == 431 )
            {
                // do while / do until <condition> ... loop  →  kind 0 or 1
                nextPos++;

                // 430 maps to kind 0 and 431 to kind 1; the while form further down also uses kind
                // 0.
                if( keywordType == 430 )
                {
                    iteratorNode.setKind( 0 );
                }
                else
                {
                    iteratorNode.setKind( 1 );
                }

                ParseResult conditionResult = ParseRules.expressionRule.parse( nextPos, context );

                if( conditionResult == null )
                {
                    throw FormulaParserException.create( ErrorCode.BoolExpressionRequired, false, tokens.get( nextPos ), new Object[]{} );
                }

                nextPos += conditionResult.getValueType();
                // Separators between the condition and the body are passed over so blockRule
                // starts on the first body token.
                nextPos = skipSeparators( nextPos, context );
                ParseResult bodyResult = ParseRules.blockRule.parse( nextPos, context );

                if( bodyResult == null )
                {
                    throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( nextPos ), new Object[]{} );
                }

                nextPos += bodyResult.getValueType();

                // Reading with nextPos++ consumes the closing token even on failure, which is why
                // the error reports tokens.get(nextPos - 1).
                if( tokens.get( nextPos++ ).getType() != 432 )
                {
                    throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( nextPos - 1 ), new Object[]{ "loop" } );
                }

                // An empty body yields a null node but still returns the consumed count, so the
                // caller skips the whole loop text.
                if( bodyResult.getValue() != null )
                {
                    iteratorNode.setBody( bodyResult.getValue() );
                    iteratorNode.setCondition( conditionResult.getValue() );
                    iteratorNode.setPosition( new FormulaPosition( tokens.get( pos ), tokens.get( nextPos - 1 ) ) );
                    // Worked example: do at 0, while at 1, a one-token condition at 2, one
                    // separator at 3, a three-token body at 4 to 6 and loop at 7 give nextPos 8
                    // and a count of 8.
                    conditionResult.set( nextPos - pos, iteratorNode );
                }
                else
                {
                    conditionResult.set( nextPos - pos, null );
                }

                return conditionResult;
            }
            else
            {
                // do ... loop while / do ... loop until <condition>  →  kind 2 or 3
                nextPos = skipSeparators( nextPos, context );
                // Here the token after do was neither 430 nor 431, so nextPos has not moved past
                // it and the body parse starts right after do, following any separators.
                ParseResult bodyResult = ParseRules.blockRule.parse( nextPos, context );

                if( bodyResult == null )
                {
                    throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( nextPos ), new Object[]{} );
                }

                nextPos += bodyResult.getValueType();

                if( tokens.get( nextPos++ ).getType() != 432 )
                {
                    throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( nextPos - 1 ), new Object[]{ "loop" } );
                }

                // After loop, a while or until token is mandatory in this form; it chooses kind 2
                // for 430 and kind 3 for 431.
                int loopKeywordType = tokens.get( nextPos++ ).getType();

                if( loopKeywordType != 430 && loopKeywordType != 431 )
                {
                    throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( nextPos - 1 ), new Object[]{ "while / until" } );
                }

                if( loopKeywordType == 430 )
                {
                    iteratorNode.setKind( 2 );
                }
                else
                {
                    iteratorNode.setKind( 3 );
                }

                ParseResult conditionResult = ParseRules.expressionRule.parse( nextPos, context );

                if( conditionResult == null )
                {
                    throw FormulaParserException.create( ErrorCode.BoolExpressionRequired, false, tokens.get( nextPos ), new Object[]{} );
                }

                nextPos += conditionResult.getValueType();

                if( bodyResult.getValue() != null )
                {
                    iteratorNode.setBody( bodyResult.getValue() );
                    iteratorNode.setCondition( conditionResult.getValue() );
                    // The position here ends on the last condition token rather than on the loop
                    // keyword, because the condition follows that keyword.
                    conditionResult.set( nextPos - pos, iteratorNode );
                    iteratorNode.setPosition( new FormulaPosition( tokens.get( pos ), tokens.get( nextPos - 1 ) ) );
                }
                else
                {
                    conditionResult.set( nextPos - pos, null );
                }

                return conditionResult;
            }
        }
        else if( tokenType == 430 )
        {
            // while <condition> ... wend  →  kind 0
            AstFormulaBody iteratorNode = new AstFormulaBody( AstFormulaBody.LoopKind.DO, startToken.getPosition() );
            context.getProfile().addLoop( iteratorNode );
            // nextPos is already past the while token, so the condition starts on the next token.
            ParseResult underResult = ParseRules.expressionRule.parse( nextPos, context );

            if( underResult == null )
            {
                throw FormulaParserException.create( ErrorCode.BoolExpressionRequired, false, tokens.get( nextPos ), new Object[]{} );
            }

            // Adding the condition's count and skipping separators in one step puts nextPos on the
            // first body token.
            nextPos = skipSeparators( nextPos + underResult.getValueType(), context );
            ParseResult bodyResult = ParseRules.blockRule.parse( nextPos, context );

            if( bodyResult == null )
            {
                throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( nextPos ), new Object[]{} );
            }

            nextPos += bodyResult.getValueType();

            // This form must close with type 433, reported as wend when absent.
            if( tokens.get( nextPos++ ).getType() != 433 )
            {
                throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( nextPos - 1 ), new Object[]{ "wend" } );
            }

            if( bodyResult.getValue() != null )
            {
                // Kind is set only when a node is returned; an empty body leaves the kind unset
                // and the node unreturned.
                iteratorNode.setKind( 0 );
                iteratorNode.setBody( bodyResult.getValue() );
                iteratorNode.setCondition( underResult.getValue() );
                underResult.set( nextPos - pos, iteratorNode );
                iteratorNode.setPosition( new FormulaPosition( tokens.get( pos ), tokens.get( nextPos - 1 ) ) );
            }
            else
            {
                underResult.set( nextPos - pos, null );
            }

            return underResult;
        }

        // Start tokens other than 422 and 430 leave the rule unmatched.
        return null;
    }
}
