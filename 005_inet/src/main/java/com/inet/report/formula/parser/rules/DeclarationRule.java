/*
 * Recognises a variable declaration: an optional prefix token of type 600 to 602, a type token of
 * type 610 to 616, optional 621 and 620 modifiers and a required identifier. The slot comes from
 * context.declare, after which an initialiser, an index with or without an initialiser, or nothing
 * may follow. With neither a prefix nor a type token the rule returns null without consuming
 * anything, so other rules can be tried; a prefix without a type is an error.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.ast.Assignable;
import com.inet.report.formula.ast.OperatorExpression;
import com.inet.report.formula.ast.VariableAssignment;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseContext2;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;

/**
 * Rule for matching type declarations.
 */
public class DeclarationRule extends ParseRule {

    @Override
    public ParseResult parse( int startPos, ParseContext context ) throws FormulaException {
        List<ParseContext2> tokenList = context.getTokens();
        int pos = startPos;

        ParseContext2 token = tokenList.get( pos );
        int type = token.getType();
        ParseContext2 vcTypeToken = null;
        ParseContext2 typeToken = null;
        ParseContext2 identifierToken;
        boolean isDateTime = false;
        boolean isArray = false;
        // Each switch consumes at most one token, so a prefix must come before the type token.
        switch( type ) {
            case 600:
            case 601:
            case 602:
                vcTypeToken = token;
                token = tokenList.get( ++pos );
                type = token.getType();
                break;
        }
        switch( type ) {
            case 610:
            case 611:
            case 612:
            case 613:
            case 614:
            case 615:
            case 616:
                typeToken = token;
                token = tokenList.get( ++pos );
                break;
        }
        if( typeToken != null ) { // a type was defined
            ParseContext2 arrayToken = null;
            if( vcTypeToken == null ) {
                // Without a prefix token, a token created at the context's start position supplies
                // the first type argument to declare.
                vcTypeToken = new ParseContext2( context.getStartPosition(), 0, 0, "", 0, 0 );
            }
            // The 621 modifier is accepted before or after 620 but only once, since the second
            // check is skipped when the first matched.
            if( token.getType() == 621 ) {
                isDateTime = true;
                token = tokenList.get( ++pos );
            }
            if( token.getType() == 620 ) {
                isArray = true;
                token = tokenList.get( ++pos );
            }
            if( token.getType() == 621 && !isDateTime ) {
                isDateTime = true;
                token = tokenList.get( ++pos );
            }
            // Once a type was seen the identifier is mandatory; anything else raises
            // IdentifierRequired at that token.
            if( token.getType() == 301 ) {
                identifierToken = token;
                token = tokenList.get( ++pos );
            } else {
                throw ParseErrors.create( ReportErrorCode.IdentifierRequired, true, token, new Object[0] );
            }

            // allow initialization in declaration
            Assignable slot =
                context.declare( vcTypeToken.getType(), typeToken.getType(), isDateTime, arrayToken, isArray, identifierToken, false, false );
            // declare has already run here, before any initialiser is parsed.
            if( token.getType() == 708 ) {
                // simple assignment
                ParseResult result = ParseRules.expressionRule.parse( ++pos, context );
                if( result != null ) {
                    // pos now points at the first value token, so pos - 2 is the identifier: with
                    // the identifier at 3, 708 at 4, a two-token value at 5..6 and startPos 0, the
                    // span is 3..6 and 7 tokens are counted.
                    SourceLocation location = new SourceLocation( tokenList.get( pos - 2 ), tokenList.get( pos + result.getTokenCount() - 1 ) );
                    result.attach( pos + result.getTokenCount() - startPos, new VariableAssignment( slot, result.getNode(), location ) );
                    return result;
                }
                throw ParseErrors.create( ReportErrorCode.ExpressionRequired, true, token, new Object[0] );
            } else if( token.getType() == 91 ) {
                // identPos is the identifier, one behind the 91 token, and starts the assignment's
                // span.
                int identPos = pos - 1;
                ParseResult result = ParseRules.indexRule.parse( pos, context );
                if( result != null ) {
                    pos += result.getTokenCount();
                    ParseContext2 token1 = tokenList.get( pos );
                    // Without a following 708, the declaration plus index becomes an operator node
                    // of code 134 over the index node and the slot, spanning startPos to the last
                    // index token.
                    if( token1.getType() != 708 ) {
                        // indexed access without assignment
                        result.attach( pos - startPos,
                            new OperatorExpression( 134, result.getNode(), slot, new SourceLocation( tokenList.get(
                                startPos ), tokenList.get( pos - 1 ) ) ) );
                        return result;
                    }
                    pos++;
                    ParseResult valueResult = ParseRules.expressionRule.parse( pos, context );
                    if( valueResult != null ) {
                        pos += valueResult.getTokenCount();
                        VariableAssignment node =
                            new VariableAssignment( slot, valueResult.getNode(), result.getNode(), new SourceLocation(
                                tokenList.get( identPos ), tokenList.get( pos - 1 ) ) );
                        valueResult.attach( pos - startPos, node );
                        return valueResult;
                    }
                    throw ParseErrors.create( ReportErrorCode.ExpressionRequired, true, token, new Object[0] );
                }
                throw ParseErrors.create( ReportErrorCode.RangeIndexRequired, true, token, new Object[0] );
            } else { // Only Variable-Declaration
                // Only tokens up to the identifier are counted; the following token is left for
                // the caller.
                return new ParseResult( pos - startPos, slot );
            }
        } else if( vcTypeToken != null ) { // show error if type wasn't defined
            // A prefix with no type token is rejected rather than answered with null.
            throw ParseErrors.create( ReportErrorCode.TypeDefinitionRequired, true, token, new Object[0] );
        } else {
            return null;
        }
    }

}
