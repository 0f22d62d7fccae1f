/*
 * Parses variable declarations and declares each variable through ParserContext.declareVariable.
 * In the normal mode the first token must be one of 600 to 603, with 603 treated as 602, and it is
 * followed by one or more names separated by type 44 tokens. The result is a Constant built from
 * 2400 and spanning the statement. In single mode, chosen by the constructor flag, the token at i
 * is the name itself, and the declared NamedVariable is returned after that one name. Each name
 * may be followed by parentheses with an optional initial expression, by 604 with a type token,
 * and then by 620.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.ast.NamedVariable;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.SignaturesAndMapping;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Recognizes a variable declaration and declares its variables in the parser context.
 * If created for a single declaration, exactly one variable is parsed without a leading keyword.
 *
 */
public class VariableDeclarationRule extends ParseRule {

    /**
     * True selects single mode, as singleDeclarationRule in ParseRules uses it.
     */
    private final boolean isDeclaration;

    public VariableDeclarationRule( boolean isDeclaration ) {
        this.isDeclaration = isDeclaration;
    }

    @Override
    public ParseResult parse( int i, ParserContext c ) throws FormulaException {
        List<Token> list = c.getTokens();
        int n = i;
        // Reads the first token and steps past it. In single mode this token is the name, because
        // tok is not read again in the loop.
        Token tok = list.get( i++ );
        int token = tok.getType();
        Token nameToken;
        NamedVariable ne;
        Token type;

        if( isDeclaration ) {
            // Only the type of this synthetic token is read, through type.getType() when
            // declaring.
            type = new Token( 602, 0, 0, "", 0, 0 );
        } else {
            switch( token ) {
                case 600:
                case 601:
                case 602:
                    type = tok;
                    tok = list.get( i );
                    break;
                case 603:
                    type = new Token( 602, 0, 0, "", 0, 0 ); // declared like 602
                    tok = list.get( i );
                    break;
                // Any other first token gives null, and nothing is consumed.
                default:
                    return null;
            }
        }

        do {
            Token typeToken = null;
            boolean hasParen = false;
            Evaluable init = null;
            boolean hasBrackets = false;
            if( !isDeclaration ) {
                // In normal mode each pass reads the next name and steps past it; after a comma, i
                // already points at that name.
                tok = list.get( i++ );
            }
            if( tok.getType() == 301 ) { // IDENTIFIER
                nameToken = tok;
                String tokenText = nameToken.getText();
                // A name for which getSymbolForIdentifier returns 0 or more is rejected as a
                // reserved word.
                if( SignaturesAndMapping.getSymbolForIdentifier( tokenText ) >= 0 ) {
                    throw FormulaParserException.create( ReportErrorCode.ReservedWordForbidden, false, tok, tokenText );
                }
                tok = list.get( i );
                // An empty "()" sets hasParen with a null init. Otherwise the expression inside
                // becomes init and must be followed by type 41.
                if( tok.getType() == 40 ) {
                    hasParen = true;
                    i++;
                    tok = list.get( i );

                    if( tok.getType() == 41 ) {
                        i++;
                    } else {
                        ParseResult et = ParseRules.fullExpressionRule.parse( i, c );
                        if( et == null ) {
                            throw FormulaParserException.create( ReportErrorCode.ValueRequired, true, tok );
                        }
                        i = i + et.getType();
                        init = et.getValue();
                        tok = list.get( i++ );
                        if( tok.getType() != 41 ) {
                            throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, tok, ")" );
                        }
                    }

                    tok = list.get( i );
                }

                // After 604 only types 610 to 616 are accepted, and that type is passed on to
                // declareVariable; without 604, -1 is passed.
                if( tok.getType() == 604 ) {
                    i++;
                    Token typeDef = list.get( i );
                    switch( typeDef.getType() ) {
                        case 610:
                        case 611:
                        case 612:
                        case 613:
                        case 614:
                        case 615:
                        case 616:
                            typeToken = typeDef;
                            i++;
                            tok = list.get( i );
                            break;
                        default:
                            throw FormulaParserException.create( ReportErrorCode.TypeDefinitionRequired, true, typeDef );
                    }
                }

                if( tok.getType() == 620 ) {
                    hasBrackets = true;
                    tok = list.get( ++i );
                }

                // A 620 token without a preceding 604 type throws RangeWithoutType.
                if( hasBrackets && typeToken == null ) {
                    throw FormulaParserException.create( ReportErrorCode.RangeWithoutType, false, tok );
                }

                ne = c.declareVariable( type.getType(), typeToken != null ? typeToken.getType() : -1, hasParen, init, hasBrackets,
                        nameToken, true, false );
                // In single mode a bare name at n leaves i at n + 1, giving a count of 1; the
                // trailing token is not consumed.
                if( isDeclaration ) {
                    return new ParseResult( i - n, ne );
                }

                // A comma is stepped over while tok still holds it, so the loop condition repeats;
                // any other token ends the loop without being consumed.
                if( tok.getType() == 44 ) {
                    i++;
                }
            } else {
                throw FormulaParserException.create( ReportErrorCode.IdentifierRequired, true, tok );
            }
        } while( tok.getType() == 44 );
        // For keyword, x, comma, y at n = 0, i is 4 here, so the count is 4 and the span runs from
        // the keyword to y.
        return new ParseResult( i - n, new Constant( 2400, new SourcePosition( list.get( n ), list.get( i - 1 ) ) ) );
    }

}
