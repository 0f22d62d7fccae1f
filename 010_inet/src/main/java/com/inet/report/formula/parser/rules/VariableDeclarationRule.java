/*
 * Parses one or more variable names, each with an optional bracket size, type and bounds marker,
 * and declares each name through context.declareVariable as soon as it is parsed. The declaration
 * field switches between two modes. False requires a leading token of type 600 to 603, loops over
 * comma-separated names and returns a ConstantValue. True parses exactly one name at pos and
 * returns the NamedVariable from declareVariable. In both modes funcId supplies the kind passed as
 * the first argument to declareVariable. Reserved names, a missing type after 604 and a bounds
 * marker without a type throw FormulaParserException.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.ConstantValue;
import com.inet.report.formula.ast.NamedVariable;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.SignaturesAndMapping;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Matches variable declarations with optional parentheses, type annotation and range marker.
 * Without the declaration flag a leading declaration keyword and a comma-separated list of
 * identifiers are expected; with it a single identifier is parsed.
 */
public class VariableDeclarationRule extends ParseRule
{
    /**
     * Fixed at construction; ParseRules builds one instance with each value.
     */
    private final boolean declaration;

    public VariableDeclarationRule( boolean declaration )
    {
        this.declaration = declaration;
    }

    @Override
    public ParseResult parse( int pos, ParseContext context ) throws FormulaException
    {
        List<Token> tokens = context.getTokens();
        int nextPos = pos;
        // startToken is the token at pos and nextPos is already one past it; in declaration mode
        // this token is the name itself.
        Token startToken = tokens.get( nextPos++ );
        Token funcId = null;

        int type = startToken.getType();

        if( !declaration )
        {
            switch( type )
            {
                case 600:
                case 601:
                case 602:
                case 603:
                    funcId = startToken;
                    startToken = tokens.get( nextPos );
                    // A 603 keyword is replaced by a fresh token of type 602, so declareVariable
                    // receives 602 for both; only its type is read later.
                    if( funcId.getType() == 603 )
                    {
                        funcId = new Token( 602, 0, 0, "", 0, 0 );
                    }
                    break;
                default:
                    // Without a keyword of type 600 to 603 the rule does not match and nothing is
                    // consumed.
                    return null;
            }
        }
        else
        {
            // Declaration mode always declares with kind 602.
            funcId = new Token( 602, 0, 0, "", 0, 0 );
        }

        while( true )
        {
            Token typeToken = null;
            Evaluable declarationTarget = null;
            boolean hasParentheses = false;
            boolean bounds = false;

            if( !declaration )
            {
                // Only keyword mode advances here; in declaration mode startToken still holds the
                // token at pos, read once before the loop.
                startToken = tokens.get( nextPos++ );
            }

            if( startToken.getType() != 301 )
            {
                throw FormulaParserException.create( ErrorCode.IdentifierRequired, true, startToken, new Object[]{} );
            }

            NamedVariable varInfo = null;
            Token tempNameToken = startToken;
            String name = tempNameToken.getContent();
            // Names that map to a symbol are rejected before anything is declared.
            if( SignaturesAndMapping.getSymbolForIdentifier( name ) >= 0 )
            {
                throw FormulaParserException.create( ErrorCode.ReservedWordForbidden, false, startToken, new Object[]{ name } );
            }

            startToken = tokens.get( nextPos );
            if( startToken.getType() == 40 )
            {
                hasParentheses = true;
                nextPos++;
                startToken = tokens.get( nextPos );
                // An immediately closing bracket gives hasParentheses true with no size
                // expression.
                if( startToken.getType() != 41 )
                {
                    ParseResult tempResult = ParseRules.expressionRule.parse( nextPos, context );
                    if( tempResult == null )
                    {
                        throw FormulaParserException.create( ErrorCode.ValueRequired, true, startToken, new Object[]{} );
                    }
                    nextPos += tempResult.getValueType();
                    declarationTarget = tempResult.getValue();
                    Token tempToken = tokens.get( nextPos++ );
                    if( tempToken.getType() != 41 )
                    {
                        throw FormulaParserException.create( ErrorCode.TokenMismatch, false, tempToken, new Object[]{ ")" } );
                    }
                }
                else
                {
                    nextPos++;
                }

                startToken = tokens.get( nextPos );
            }

            int tempType;

            // Type 604 must be followed by one of the seven type tokens 610 to 616, which becomes
            // the declared type; anything else throws.
            if( startToken.getType() == 604 )
            {
                nextPos++;
                startToken = tokens.get( nextPos );
                tempType = startToken.getType();
                switch( tempType )
                {
                    case 610:
                    case 611:
                    case 612:
                    case 613:
                    case 614:
                    case 615:
                    case 616:
                        typeToken = startToken;
                        nextPos++;
                        startToken = tokens.get( nextPos );
                        break;
                    default:
                        throw FormulaParserException.create( ErrorCode.TypeDefinitionRequired, true, startToken, new Object[]{} );
                }
            }

            if( startToken.getType() == 620 )
            {
                bounds = true;
                // This steps nextPos past the 620 token and reads the token after it.
                startToken = tokens.get( ++nextPos );
            }

            // A 620 marker is accepted only together with a type; the error points at the token
            // after the marker.
            if( bounds && typeToken == null )
            {
                throw FormulaParserException.create( ErrorCode.RangeWithoutType, false, startToken, new Object[]{} );
            }

            // Without a type token the type argument is -1.
            varInfo = context.declareVariable( funcId.getType(), typeToken != null ? typeToken.getType() : -1, hasParentheses, declarationTarget, bounds, tempNameToken, true, false );

            if( declaration )
            {
                // Declaration mode stops after one name and does not consume a following comma.
                return new ParseResult( nextPos - pos, varInfo );
            }

            if( startToken.getType() != 44 )
            {
                // Worked example in keyword mode: 600 x 604 610 at pos 0, followed by a non-comma
                // token, leaves nextPos 4 and returns a count of 4, with the position covering
                // tokens 0 to 3.
                return new ParseResult( nextPos - pos, new ConstantValue( 2400, new FormulaPosition( tokens.get( pos ), tokens.get( nextPos - 1 ) ) ) );
            }

            // Steps over the comma so the next pass reads the following name.
            nextPos++;
        }
    }
}
