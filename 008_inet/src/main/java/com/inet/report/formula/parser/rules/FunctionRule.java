/*
 * Parses token type 720, an optional type 721 marker, an identifier token of type 301 and then a
 * parenthesized expression. From these it builds an AssignmentNode holding the resolved variable,
 * the expression and whether the marker was present. It returns null without consuming anything
 * when the first token is not 720. Any later mismatch throws.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.AssignmentNode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.Variable;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * Parser for function calls.
 */
public class FunctionRule extends Rule
{

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int pos, ParseContext ctx ) throws FormulaException
    {
        List<Token> tokens = ctx.getTokens();
        int pos0 = pos;

        // pos is post-incremented at each read, so it always points at the next unread token.
        Token token = tokens.get( pos++ );
        if( token.getType() == 720 )
        {
            boolean forceByRef = false;
            token = tokens.get( pos++ );
            if( token.getType() == 721 )
            {
                // optional marker before the identifier
                forceByRef = true;
                token = tokens.get( pos++ );
            }
            if( token.getType() == 301 )
            {
                // The identifier is resolved through the context before its argument is parsed.
                Variable fn = ctx.resolveVariable( token, false );
                ParseResult arg;

                token = tokens.get( pos++ );
                if( token.getType() != 40 )
                {
                    throw FormulaParserException.create( "TokenMismatch", false, token, "(" );
                }
                arg = RuleTable.expressionRule.parse( pos, ctx );
                if( arg == null )
                {
                    throw FormulaParserException.create( "ValueRequired", true, token );
                }
                pos += arg.getKind();

                token = tokens.get( pos++ );
                if( token.getType() != 41 )
                {
                    throw FormulaParserException.create( "TokenMismatch", false, token, ")" );
                }
                // pos - pos0 counts every token from 720 through ")": for 720, 721, name, "(", a
                // one-token expression and ")" it is 6.
                arg.update( pos - pos0,
                    new AssignmentNode( fn, arg.getFormula(), forceByRef, new TextRange( tokens.get( pos0 ), tokens.get( pos - 1 ) ) ) );
                return arg;
            }
            // Thrown when the token after 720, and after any 721, is not an identifier.
            throw FormulaParserException.create( "IdentifierRequired", false, token );
        }

        return null;
    }
}
