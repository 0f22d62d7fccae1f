/*
 * Parses the two loop forms into a ForStatement: 422 body 430 condition, and 430 condition 422
 * body. Both the body and the condition are parsed with ExpressionRules.assignmentRule, and each
 * part is mandatory. A missing expression throws ExpressionRequired, and a missing second keyword
 * throws KeywordRequired. The built statement is registered with the context profile and returned
 * in the condition's result, sized to the whole loop. Any other leading token returns null.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.ForStatement;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * 
 * Parser for loops ( Do-Loop )
 */
public class LoopRule extends ParseRule
{


    @Override
    public ParseResult parse( int index, ParseContext context ) throws FormulaException
    {
        List<ParserToken> tokens = context.getTokens();

        // pos advances over each part, while index stays at the loop start for the final length
        // and span.
        int pos = index;
        ParserToken token = tokens.get( pos );
        int tokenType = token.getType();

        if( tokenType == 422 )
        {
            pos++;
            ParseResult result = ExpressionRules.assignmentRule.parse( pos, context );

            if( result == null )
            {
                throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( pos ) );
            }

            // DO...WHILE
            pos += result.getPosition();

            // Example: 422 at 5, a one-token body at 6, 430 at 7 and a one-token condition at 8
            // leave pos at 9, giving a length of 4 and a span of 5 to 8.
            ParserToken tokenWhile = tokens.get( pos );
            if( tokenWhile.getType() == 430 )
            {
                pos++;

                ParseResult resultCondition = ExpressionRules.assignmentRule.parse( pos, context );

                // condition is not optional!!!
                if( resultCondition == null )
                {
                    throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( pos ) );
                }

                pos += resultCondition.getPosition();

                ForStatement statement = new ForStatement( ForStatement.LoopType.DO, token.getPosition() );

                // Registration runs before the condition, body and span are set, so the profile
                // receives the statement before it is filled in. The condition-first branch below
                // registers only after filling it in.
                context.getProfile().registerLoop( statement );

                // Loop kind 2 marks this body-first form; the condition-first form uses 0.
                statement.setLoopKind( 2 );
                statement.setCondition( resultCondition.getFormula() );
                statement.setBody( result.getFormula() );

                // This span replaces the start position passed to the constructor.
                statement.setPosition( new SourceSpan( tokens.get( index ), tokens.get( pos - 1 ) ) );
                resultCondition.update( pos - index, statement );

                return resultCondition;
            }
            else
            {
                throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokenWhile, "while" );
            }
        }
        else if( tokenType == 430 )
        {
            // WHILE...DO
            pos++;
            ParseResult resultCondition = ExpressionRules.assignmentRule.parse( pos, context );

            // condition is not optional!!!
            if( resultCondition == null )
            {
                throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( pos ) );
            }

            pos += resultCondition.getPosition();

            ParserToken tokenDo = tokens.get( pos );
            if( tokenDo.getType() == 422 )
            {
                pos++;

                ParseResult result = ExpressionRules.assignmentRule.parse( pos, context );

                if( result == null )
                {
                    throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( pos ) );
                }

                pos += result.getPosition();

                ForStatement statement = new ForStatement( ForStatement.LoopType.WHILE, token.getPosition() );
                statement.setLoopKind( 0 );
                statement.setCondition( resultCondition.getFormula() );
                statement.setBody( result.getFormula() );

                // The condition's ParseResult is the one returned, after update gives it the
                // whole-loop length and the statement.
                resultCondition.update( pos - index, statement );
                statement.setPosition( new SourceSpan( tokens.get( index ), tokens.get( pos - 1 ) ) );

                context.getProfile().registerLoop( statement );

                return resultCondition;
            }
            else
            {
                throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokenDo, "do" );
            }

        }

        return null;
    }
}
