/*
 * Parses a statement that starts at the given token. It accepts three shapes: an exit form (423
 * followed by 420 or 430), an assignment to a name (301 followed by 708), or an assignment to an
 * indexed name. Each assignment value is parsed with ExpressionRules.assignmentRule, which is this
 * same rule, so a value may itself be an assignment. Any other input is reparsed from the first
 * token with the membership rule, the lowest binary operator level, so plain expressions also pass
 * through here.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Assignment;
import com.inet.report.formula.ExitStatement;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.Variable;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * 
 * Parser for assignment operator
 */
public class AssignmentRule2 extends ParseRule
{

    @Override
    public ParseResult parse( int index, ParseContext context ) throws FormulaException
    {
        List<ParserToken> tokens = context.getTokens();
        // The post-increment leaves index on the second token, so every later offset is counted
        // from that token and not from the statement start.
        ParserToken token = tokens.get( index++ );
        int tokenType = token.getType();

        ParserToken token2 = null;
        int tokenType2 = -1;
        // At the end of the token list there is no second token, so tokenType2 stays -1 and
        // matches none of the branches below.
        if( tokens.size() > index )
        {
            token2 = tokens.get( index );
            tokenType2 = token2.getType();
        }
        // exit for / exit while
        if( tokenType == 423 )
        {
            // Both accepted follow-up tokens give the same two-token ExitStatement. Any other
            // token throws KeywordRequired, naming both keywords.
            if( tokenType2 == 420 )
            {
                return new ParseResult( 2, new ExitStatement( new SourceSpan( token, token2 ), false ) );
            }
            else if( tokenType2 == 430 )
            {
                return new ParseResult( 2, new ExitStatement( new SourceSpan( token, token2 ), false ) );
            }
            throw FormulaParserException.create( ErrorCode.KeywordRequired, true, token, "for", "while" );
        }
        if( tokenType == 301 )
        {
            if( tokenType2 == 708 )
            {
                // operation : x = value > Assignment
                Variable var = null;

                var = context.resolveVariable( token, false);
                ParseResult valueResult = ExpressionRules.assignmentRule.parse( index + 1, context );

                if( valueResult != null )
                {
                    // index points at the 708 token, so index plus the value length is the last
                    // value token. Example: name at 10, 708 at 11 and a one-token value at 12 give
                    // a span ending at 12 and a length of 2 + 1 = 3.
                    Assignment assignment = new Assignment( var, valueResult.getFormula(), new SourceSpan( token, tokens.get( index + valueResult.getPosition() ) ) );
                    valueResult.update( 2 + valueResult.getPosition(), assignment );
                    return valueResult;
                }

                throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, token );
            }

            else if( tokenType2 == 91 )
            {
                // array?
                int startPos = index;
                ParseResult indexResult = ExpressionRules.indexRule.parse( index, context );

                if( indexResult == null )
                {
                    throw FormulaParserException.create( ErrorCode.RangeIndexRequired, true, token2 );
                }

                int pos = startPos + indexResult.getPosition();

                ParserToken token3 = tokens.get( pos++ );
                int tokenType3 = token3.getType();

                // If the token after the index is not 708, control falls through to the membership
                // rule, which reparses the name and index from the name token.
                if( tokenType3 == 708 )
                {
                    // operation : x[x] = value > Assignment
                    Variable array = null;

                    array = context.resolveVariable( token, false);

                    ParseResult valueResult = ExpressionRules.assignmentRule.parse( pos, context );

                    if( valueResult != null )
                    {
                        pos += valueResult.getPosition();
                        SourceSpan span = new SourceSpan( token, tokens.get( pos - 1 ) );
                        Assignment assignment = new Assignment( array, valueResult.getFormula(), indexResult.getFormula(), span );
                        // The extra one counts the name token, which sits before startPos.
                        // Example: name at 10, an index rule consuming 11 to 13, 708 at 14 and a
                        // one-token value at 15 leave pos at 16, giving a length of 16 - 11 + 1 =
                        // 6.
                        valueResult.update( pos - startPos + 1, assignment );
                        return valueResult;
                    }

                    throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, token3 );
                }
            }
        }
        // index - 1 is the statement's first token again, because index was advanced past it at
        // the start.
        ParseResult resultExpression=ExpressionRules.membershipRule.parse( index-1, context );
        if (resultExpression != null)
        {
            return resultExpression;
        }
        throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, token );
    }
}
