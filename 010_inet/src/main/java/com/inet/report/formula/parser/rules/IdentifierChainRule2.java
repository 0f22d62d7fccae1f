package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.BinaryOperator;
import com.inet.report.formula.ast.FieldRef;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Matches a token of type 300 together with any subsequent subscript suffixes,
 * producing a {@link FieldRef} wrapped by one or more
 * {@link BinaryOperator}s with operator code <code>134</code>.  If the
 * token is not followed by a suffix, the resulting node is a plain
 * {@code FieldRef}.  Returns <code>null</code> when the token at the given
 * position does not match.
 */
public class IdentifierChainRule2 extends ParseRule
{
    @Override
    public ParseResult parse( int pos, ParseContext context ) throws FormulaException
    {
        List<Token> tokens = context.getTokens();
        Token startToken = tokens.get( pos );

        if( startToken.getType() == 300 )
        {
            FieldRef field = new FieldRef( startToken.getContent(), startToken.getPosition() );
            // The field is registered with the profile before any suffix is parsed, so it is
            // recorded even if a suffix parse throws.
            context.getProfile().addFieldReference( field );
            ParseResult result = new ParseResult( 1, field );
            ParseResult branch = null;
            int nextPos = pos + 1;

            // Each suffix wraps the node built so far as the second operand, so the last suffix
            // ends up outermost.
            while( ( branch = ParseRules.subscriptRule.parse( nextPos, context ) ) != null )
            {
                nextPos += branch.getValueType();
                // Example: one 300 token followed by two 3-token suffixes gives counts 1, 4, then
                // 7. Each new node's position runs from the 300 token to the end of the latest
                // suffix.
                result.set( nextPos - pos, new BinaryOperator( 134, branch.getValue(), result.getValue(), new FormulaPosition( tokens.get( pos ), tokens.get( nextPos - 1 ) ) ) );
            }

            return result;
        }

        return null;
    }
}
