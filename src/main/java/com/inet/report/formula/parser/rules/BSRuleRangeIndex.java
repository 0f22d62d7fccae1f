/*
 * Parses an optional parenthesised range index: a type-40 "(" token, one RANGE, and a type-41 ")"
 * token. It returns null when the first token is not "(", and otherwise either a result spanning
 * all three parts or a parser error.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.EvaluableInternal;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * <p>
 * RANGE_INDEX = ("(" RANGE ")")?
 * </p>
 *
 *
 */
public class BSRuleRangeIndex extends RuleBase
{
    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue( int startIndex, ParserContext parserContext ) throws FormulaException
    {
        List<Token> tokenList = parserContext.getTokenList();
        Token token;
        int pos = startIndex;
        ParserReturnValue returnValue;

        token = tokenList.get( startIndex );
        if( token.getType() == 40 )
        {
            // "("
            pos += 1;

            //RANGE
            returnValue = BasicRuleSet.RULE_RANGE.getParsedValue( pos, parserContext );
            if( returnValue != null )
            {
                pos += returnValue.getMatchLength();

                //")"

                token = tokenList.get( pos );
                if( token.getType() != 41 )
                {
                    // A RANGE not followed by ")" is an error at the token found there.
                    throw FormulaParserException.create( ErrorCode.TokenMismatch, false, token, ")" );
                }
            }
            else
            {
                // Empty parentheses, or anything inside that is not a range, report
                // RangeIndexRequired at the first token after "(".
                throw FormulaParserException.create( ErrorCode.RangeIndexRequired, true, tokenList.get( pos ) );
            }

            Evaluable eva = returnValue.getEvaluable();
            // Only EvaluableInternal nodes can take a position, and it is widened to include both
            // parentheses.
            if( eva != null && eva instanceof EvaluableInternal )
            {
                ((EvaluableInternal)eva).setPosition(new Position( tokenList.get( startIndex ), tokenList.get( pos ) ));
            }

            // Adding one counts the ")" token: for ( x ) with a one-token x, pos is 2 at the ")"
            // and the length is 3.
            returnValue.modify( pos - startIndex + 1, returnValue.getEvaluable() );
            return returnValue;
        }

        return null;
    }
}
