/*
 * Parses a parenthesised inner expression when the start token is type 40 and returns null
 * otherwise, delegating the content to ParseRules.innerExpression and requiring a type 41 token
 * after it.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.PositionedNode;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Parse an inner expression in parentheses.
 */
public class ParenthesizedRule extends ParseRule
{
    @Override
    public ParseResult parse( int start, ParserContext context0 ) throws FormulaException {
        List<Token> token = context0.getTokens();
        int position = start;
        Token result0 = token.get( position );
        if( result0.getType() == 40 ) // '('
        {
            position++;
            ParseResult result = ParseRules.innerExpression.parse( position, context0 );
            if( result == null )
            {
                // Content after the opening parenthesis that does not parse is reported at the
                // token following that parenthesis.
                throw FormulaParserException.create( ReportErrorCode.RangeIndexRequired, true, token.get( position ), new Object[0] );
            }
            position += result.getConsumed();
            result0 = token.get( position );
            if( result0.getType() != 41 ) // ')'
            {
                throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, token.get( position ), new Object[]{")"} );
            }

            // A positioned node has its span widened to cover both parentheses; nodes of other
            // types keep their own position.
            Evaluable node = result.getNode();
            if( node != null && node instanceof PositionedNode )
            {
                ( (PositionedNode)node ).setPosition( new SourcePosition( token.get( start ), token.get( position ) ) );
            }

            // The + 1 counts the closing parenthesis. Starting at 3 with one token of content,
            // position reaches 5 at the closing token and 5 - 3 + 1 = 3 tokens are consumed.
            result.setConsumedAndNode( position - start + 1, result.getNode() );
            return result;
        }
        else
            return null;
    }
}
