package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.BinaryOperator;
import com.inet.report.formula.ast.ConstantValue;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Matches a token of type 263 followed by any number of subscript suffixes,
 * returning a {@link ConstantValue} wrapped by zero or more
 * {@link BinaryOperator}s with operator code <code>134</code>. Returns
 * <code>null</code> when the token at the given position does not match.
 */
public class BuiltinChainRule extends ParseRule
{
    @Override
    public ParseResult parse( int pos, ParseContext context ) throws FormulaException
    {
        List<Token> tokens = context.getTokens();
        Token startToken = tokens.get( pos );

        if( startToken.getType() == 263 )
        {
            // The count starts at 1 for the single 263 token. Unlike IdentifierChainRule2, nothing
            // is registered with the profile.
            ParseResult result = new ParseResult( 1, new ConstantValue( startToken.getContent(), 11, startToken.getPosition() ) );
            ParseResult branch = null;
            int nextPos = pos + 1;

            // Each suffix wraps the previous node as the second operand, so the last suffix is
            // outermost.
            while( ( branch = ParseRules.subscriptRule.parse( nextPos, context ) ) != null )
            {
                nextPos += branch.getValueType();
                // Example: two 2-token suffixes raise the count from 1 to 3, then to 5.
                result.set( nextPos - pos, new BinaryOperator( 134, branch.getValue(), result.getValue(), new FormulaPosition( tokens.get( pos ), tokens.get( nextPos - 1 ) ) ) );
            }

            return result;
        }

        return null;
    }
}
