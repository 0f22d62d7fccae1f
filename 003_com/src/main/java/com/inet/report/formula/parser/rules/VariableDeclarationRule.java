/*
 * Parses variable declarations and registers each name through context.declareVariableWithFlags.
 * In keyword mode the first token must be 600 to 603 and serves as the declaration kind, and then
 * a list of names separated by 44 tokens is read. In single mode no keyword is read, the kind is a
 * synthesized 602 token, and exactly one name is parsed. Each name may carry a parenthesized
 * initial value from ParserRules.assertRule, a 604 token with a type token from 610 to 616, and a
 * trailing 620 array marker. Single mode returns the declared Variable itself, while keyword mode
 * returns a ConstantFormula of kind 2400 spanning the whole statement.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.ConstantFormula;
import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.Variable;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.formula.parser.SignaturesAndMapping;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * A declaration keyword followed by a comma separated list of identifiers, each with an optional parenthesized
 * value and an optional type.
 */
public class VariableDeclarationRule extends ParseRule {

    /**
     * True for parsing a single declaration
     */
    private final boolean singleDeclaration;

    /**
     * @param singleDeclaration true to parse a single declaration without a leading keyword
     */
    public VariableDeclarationRule( boolean singleDeclaration ) {
        super();
        this.singleDeclaration = singleDeclaration;
    }

    @Override
    public ParseResult parse( int tokenIndex, ParseContext context ) throws FormulaException {
        List<ParserToken> tokens = context.getTokens();
        int index = tokenIndex;
        // Consumes the first token in both modes. In single mode that token is already the
        // identifier, so the loop never reads another token for it.
        ParserToken t = tokens.get( index++ );
        ParserToken parentToken;
        if ( !singleDeclaration ) {
            switch ( t.getType() ) {
                case 600:
                case 601:
                case 602:
                case 603:
                    parentToken = t;
                    t = tokens.get( index );
                    // A 603 keyword is replaced by a synthesized 602 token, so both give the same
                    // kind; only the token's type is used later.
                    if ( parentToken.getType() == 603 ) {
                        parentToken = new ParserToken( 602, 0, 0, "", 0, 0 );
                    }
                    break;
                default:
                    return null; //all other declarations must have a key word
            }
        } else {
            parentToken = new ParserToken( 602, 0, 0, "", 0, 0 );
        }
        do {
            boolean hasInit = false;
            boolean array = false;
            ParserToken type = null;
            Formula initFormula = null;
            if ( !singleDeclaration ) {
                t = tokens.get( index++ );
            }
            // Each name must be a 301 identifier token. Names that SignaturesAndMapping maps to a
            // symbol are reserved and rejected.
            if ( t.getType() != 301 ) {
                throw FormulaParserException.create( ErrorCode.IdentifierRequired, true, t );
            }
            ParserToken id = t;
            String name = id.getContent();
            if ( SignaturesAndMapping.getSymbolForIdentifier( name ) >= 0 ) {
                throw FormulaParserException.create( ErrorCode.ReservedWordForbidden, false, t, name );
            }
            t = tokens.get( index );
            // Empty parentheses still set hasInit, with a null initial formula that
            // declareVariableWithFlags receives unchanged.
            if ( t.getType() == 40 ) {
                hasInit = true;
                index++;
                t = tokens.get( index );
                if ( t.getType() == 41 ) {
                    index++;
                } else {
                    ParseResult initial = ParserRules.assertRule.parse( index, context );
                    if ( initial == null ) {
                        throw FormulaParserException.create( ErrorCode.ValueRequired, true, t );
                    }
                    // Starting at 0 with the name at 1 and a one-token value, index goes 2, 3, 4
                    // and ends at 5 past the closing token. A following 604 and 610 pair then
                    // leaves index at 7, so the length is 7.
                    index += initial.getPosition();
                    initFormula = initial.getFormula();
                    t = tokens.get( index++ );
                    if ( t.getType() != 41 ) {
                        throw FormulaParserException.create( ErrorCode.TokenMismatch, false, t, ")" );
                    }
                }
                t = tokens.get( index );
            }
            if ( t.getType() == 604 ) {
                index++;
                t = tokens.get( index );
                switch ( t.getType() ) {
                    case 610:
                    case 611:
                    case 612:
                    case 613:
                    case 614:
                    case 615:
                    case 616:
                        break;
                    default:
                        throw FormulaParserException.create( ErrorCode.TypeDefinitionRequired, true, t );
                }
                type = t;
                index++;
                t = tokens.get( index );
            }
            // The marker is checked after the optional type, so it must follow the type, and
            // without a type the declaration fails below.
            if ( t.getType() == 620 ) {
                array = true;
                t = tokens.get( ++index );
            }
            if ( array && type == null ) {
                throw FormulaParserException.create( ErrorCode.RangeWithoutType, false, t );
            }
            // Passes the kind token's type, the type token's type or -1 when none was given, and
            // the collected flags. The last two arguments are the same constants for every
            // declaration here.
            Variable var = context.declareVariableWithFlags(
                    parentToken.getType(),
                    type != null ? type.getType() : -1,
                    hasInit,
                    initFormula,
                    array,
                    id,
                    true,
                    false );
            //we have parsed only one element, we have finished
            if ( singleDeclaration ) {
                return new ParseResult( index - tokenIndex, var );
            }

            // A 44 token after a declaration is consumed, and then another name must follow. Any
            // other token ends the list and is left unconsumed.
            if ( t.getType() == 44 ) {
                index++;
            }
        } while ( t.getType() == 44 );
        // The span runs from the keyword to the last consumed token. This ConstantFormula stands
        // for the statement as a whole, since the variables themselves were already registered
        // with the context.
        return new ParseResult( index - tokenIndex, new ConstantFormula( 2400, new SourceSpan( tokens
                .get( tokenIndex ), tokens.get( index - 1 ) ) ) );
    }
}
