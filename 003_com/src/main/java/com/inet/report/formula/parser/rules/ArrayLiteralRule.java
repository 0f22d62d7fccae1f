/*
 * Parses an array literal into a ConstantFormula that holds the element formulas, then lets
 * member-access suffixes wrap it. Elements are parsed one at a time by
 * ExpressionRules.membershipRule, and each returned length moves a shared index forward. After the
 * closing token, ExpressionRules.memberAccessRule is tried again and again, and each match nests
 * the result inside an Operation of type 134. The returned length counts every token from the
 * opening one through the last suffix.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.ConstantFormula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.FormulaReference;
import com.inet.report.formula.Formula;
import com.inet.report.formula.Operation;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * "[" [expression ("," expression)*] "]" followed by any number of access suffixes
 */
public class ArrayLiteralRule extends ParseRule {

    @Override
    public ParseResult parse( int tokenIndex, ParseContext context ) throws FormulaException {
        List<ParserToken> tokens = context.getTokens();
        int index = tokenIndex;
        ParserToken t = tokens.get( index );
        // Returning null tells the caller that this rule does not apply here, so another rule can
        // be tried and no tokens are consumed.
        if ( t.getType() != 91 ) {
            return null;
        }
        index++;
        FormulaNode result;
        ParseResult r;
        // A closing type 93 right after the opening token gives an empty element array. index
        // stays on that closing token and is stepped past it below, so the initial length 2 is
        // later overwritten by update.
        if ( tokens.get( index ).getType() == 93 ) {
            result = new ConstantFormula( new Formula[0], tokens.get( index ).getPosition() );
            r = new ParseResult( 2, result );
        } else {
            // A null result means no element could start here, and this is reported as a required
            // expression rather than as a mismatch.
            r = ExpressionRules.membershipRule.parse( index, context );
            if ( r == null ) {
                throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( index ) );
            }
            index += r.getPosition();
            t = tokens.get( index );
            if ( t.getType() == 93 ) {
                Formula[] formulas = {
                        r.getFormula() };
                result = new ConstantFormula( formulas, tokens.get( tokenIndex ).getPosition() );
            } else {
                ArrayList<Formula> elements = new ArrayList<>( 3 );
                elements.add( r.getFormula() );

                // Each pass needs a type 44 token followed by one more element. For "[a, b]" with
                // one-token elements starting at 0, index goes 1, 2, 3, 4 and stops on the closing
                // token at 4.
                while ( true ) {
                    if ( t.getType() != 44 ) {
                        throw FormulaParserException.create( ErrorCode.TokenMismatch, false, tokens.get( index ), ")", "'" );
                    }
                    index++;
                    ParseResult element = ExpressionRules.membershipRule.parse( index, context );
                    if ( element == null ) {
                        throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( index ) );
                    }
                    elements.add( element.getFormula() );
                    index += element.getPosition();
                    t = tokens.get( index );
                    if ( t.getType() == 93 ) {
                        break;
                    }
                }
                result = new ConstantFormula( elements.toArray( new Formula[elements.size()] ), tokens.get( tokenIndex ).getPosition() );
            }
        }
        if ( result instanceof FormulaReference ) {
            ( (FormulaReference)result ).setPosition( new SourceSpan( tokens.get( tokenIndex ), tokens.get( index ) ) );
        }
        // Steps past the closing token. In the example index becomes 5, and with no suffix the
        // returned length is 5 - 0 = 5.
        index++;
        ParseResult index2 = null;
        while ( true ) { // multiply nestings possible
            index2 = ExpressionRules.memberAccessRule.parse( index, context );
            if ( index2 == null ) {
                break;
            }
            t = tokens.get( index );
            // The suffix's first token gives the operation's position, and the literal parsed so
            // far becomes the inner operand, so each later suffix applies to the result of the
            // earlier ones.
            result = new Operation( 134, index2.getFormula(), result, t.getPosition() );
            index += index2.getPosition();
        }
        // r is reused as the return value, and update replaces both its length and its formula.
        r.update( index - tokenIndex, result );
        return r;

    }

}
