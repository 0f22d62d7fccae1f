/*
 * Parses a type-720 token, an optional type-721 token, a variable name and one parenthesized
 * expression into an AssignNode. That node assigns the expression to the variable resolved by
 * context.resolveVariable, and whether the 721 token was present is passed to AssignNode as its
 * boolean flag. Any missing piece after the 720 token throws FormulaParserException instead of
 * returning null.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.AssignNode;
import com.inet.report.formula.ast.NamedVariable;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Matches a token of type 720, an optional token of type 721, an identifier and a
 * parenthesized expression, and converts it into an {@link AssignNode} targeting the
 * named variable.
 */
public class PrefixedCallRule extends ParseRule
{
    @Override
    public ParseResult parse( int pos, ParseContext context ) throws FormulaException
    {
        List<Token> tokens = context.getTokens();
        Token startToken = tokens.get( pos );

        if( startToken.getType() == 720 )
        {
            int nextPos = pos + 1;
            boolean op = false;
            Token nameToken = tokens.get( nextPos );

            // When present, the 721 token is skipped and the name is read from the token after it.
            if( nameToken.getType() == 721 )
            {
                nameToken = tokens.get( ++nextPos );
                op = true;
            }

            if( nameToken.getType() == 301 )
            {
                // The name is resolved before the bracket and expression are checked, so
                // resolution happens even when parsing then fails.
                NamedVariable name = context.resolveVariable( nameToken, false );
                nextPos++;
                Token bracketToken = tokens.get( nextPos );

                if( bracketToken.getType() != 40 )
                {
                    throw FormulaParserException.create( ErrorCode.TokenMismatch, false, bracketToken, new Object[]{ "(" } );
                }

                nextPos++;
                ParseResult valueResult = ParseRules.expressionRule.parse( nextPos, context );

                if( valueResult == null )
                {
                    // A missing expression is reported at the opening bracket, not at the token
                    // where the expression should start.
                    throw FormulaParserException.create( ErrorCode.VariableRequired, true, bracketToken, new Object[]{} );
                }

                nextPos += valueResult.getValueType();
                bracketToken = tokens.get( nextPos );

                if( bracketToken.getType() != 41 )
                {
                    throw FormulaParserException.create( ErrorCode.TokenMismatch, false, bracketToken, new Object[]{ ")" } );
                }

                nextPos++;
                // Worked example: 720 721 x ( e ) with a one-token e at pos 0 ends with nextPos 6
                // and a count of 6; without the 721 token the count is 5.
                valueResult.set( nextPos - pos, new AssignNode( name, valueResult.getValue(), op, new FormulaPosition( tokens.get( pos ), tokens.get( nextPos - 1 ) ) ) );
                return valueResult;
            }

            throw FormulaParserException.create( ErrorCode.IdentifierRequired, false, nameToken, new Object[]{} );
        }

        return null;
    }
}
