/*
 * Parses variable declarations and registers each declared variable in the ParserContext. In
 * statement mode it expects one of the keyword types 600 to 603, then one or more declarators
 * separated by commas. Each declarator is an identifier with an optional parenthesised array part,
 * an optional type and an optional range marker. The result is an Objekt of kind 2400 covering the
 * whole declaration. In function-header mode no keyword is read, the current token is the
 * identifier, and the single declared IVariable is returned at once.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.IVariable;
import com.inet.report.formula.ast.Objekt;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.ParserReturnValue;
import com.inet.report.formula.parser.SignaturesAndMapping;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Rule for a local variable declaration.
 */
public class BSRuleVardecl extends RuleBase {

    /**
     * Chooses between parsing a full declaration statement and parsing one function parameter;
     * fixed at construction.
     */
    private final boolean isFunctionHeader;

    public BSRuleVardecl( boolean isFunctionHeader ) {
        this.isFunctionHeader = isFunctionHeader;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ParserReturnValue getParsedValue( int tknIndex, ParserContext _pc ) throws FormulaException {
        List<Token> tokens = _pc.getTokenList();

        int index = tknIndex;
        // In both modes index ends one past tknIndex; in function-header mode token is already the
        // identifier, in statement mode it is the keyword.
        Token token = tokens.get( index++ ), vtoken = null, itoken = null;

        if( !isFunctionHeader ) {
            switch( token.getType() ) {
                case 600:
                case 601:
                case 602:
                case 603:
                    vtoken = token;
                    token = tokens.get( index );
                    // Keyword type 603 is declared as 602 by substituting a synthetic token, since
                    // only its type reaches declareVariable.
                    if( vtoken.getType() == 603 ) {
                        vtoken = new Token( 602, 0, 0, "", 0, 0 );
                    }
                    break;
                default:
                    return null;
            }
        } else {
            // Parameters are declared with the 602 kind.
            vtoken = new Token( 602, 0, 0, "", 0, 0 );
        }

        do {
            Token ttoken = null;
            Evaluable defaultEval = null;
            boolean array = false;
            boolean range = false;

            // Statement mode reads each declarator's identifier here and advances past it; after a
            // comma this is the token following the comma.
            if( !isFunctionHeader ) {
                // already read for function header!
                token = tokens.get( index++ );
            }

            // check for 'identifier'
            if( token.getType() != 301 ) {
                throw FormulaParserException.create( ErrorCode.IdentifierRequired, true, token );
            }
            Token identifierToken = token;
            String identifier = identifierToken.getContent();
            // An identifier that maps to a known symbol (non-negative result) is a reserved word
            // and cannot be declared.
            if( SignaturesAndMapping.getSymbolForIdentifier( identifier ) >= 0 ) {
                throw FormulaParserException.create( ErrorCode.ReservedWordForbidden, false, token, identifier );
            }

            // check for array
            token = tokens.get( index );
            // A type-40 token starts the array part. An immediate type-41 token means no value;
            // otherwise one value expression is parsed and passed as defaultEval, and a closing
            // type-41 token is required.
            if( token.getType() == 40 ) {
                array = true;
                index++;
                itoken = tokens.get( index );

                if( itoken.getType() == 41 ) { // Typical case
                    index++;
                } else {  // resolve 'index'
                    ParserReturnValue pv = BasicRuleSet.RULE_HASVALUE.getParsedValue( index, _pc );
                    if( pv == null ) {
                        throw FormulaParserException.create( ErrorCode.ValueRequired, true, itoken );
                    }
                    index += pv.getMatchLength();
                    defaultEval = pv.getEvaluable();

                    // check for ')'
                    token = tokens.get( index++ );

                    if( token.getType() != 41 ) {
                        throw FormulaParserException.create( ErrorCode.TokenMismatch, false, token, ")" );
                    }
                }
                token = tokens.get( index );
            }

            // check for 'type'
            if( token.getType() == 604 ) {
                // The type token 604 must be followed by one of types 610 to 616, whose type
                // becomes the declared type; without it -1 is passed.
                index++;
                ttoken = tokens.get( index );

                switch( ttoken.getType() ) {
                    case 610:
                    case 611:
                    case 612:
                    case 613:
                    case 614:
                    case 615:
                    case 616:
                        index++;
                        token = tokens.get( index );
                        break;
                    default:
                        throw FormulaParserException.create( ErrorCode.TypeDefinitionRequired, true, ttoken );
                }
            }

            // check for range
            if( token.getType() == 620 ) {
                // The range marker is consumed here; because it is only legal with a type, the
                // check comes after the type section.
                range = true;
                token = tokens.get( ++index );
            }

            if( range && ttoken == null ) {
                // range is only allowed with typed variables
                throw FormulaParserException.create( ErrorCode.RangeWithoutType, false, token );
            }

            // Called once per declarator, in source order, before the next declarator is parsed.
            IVariable var = _pc.declareVariable( vtoken.getType(), ttoken != null ? ttoken.getType() : -1, array, defaultEval, range, identifierToken, true, false );

            // Returns after the first declarator, with the length counted from tknIndex to the
            // current index.
            if( isFunctionHeader ) {
                // a function header declares a single parameter
                return new ParserReturnValue( index - tknIndex, var );
            }

            // check for <,>
            if( token.getType() == 44 ) {
                // The comma is consumed, but token still holds it, so the loop continues. With the
                // keyword at 10, identifiers at 11 and 13 and a comma at 12, index ends at 14,
                // giving length 4 and a span of tokens 10 to 13.
                index++;
            }

        } while( token.getType() == 44 );

        return new ParserReturnValue( index - tknIndex, new Objekt( 2400, new Position( tokens.get( tknIndex ), tokens.get( - 1 + index ) ) ) );
    }
}
