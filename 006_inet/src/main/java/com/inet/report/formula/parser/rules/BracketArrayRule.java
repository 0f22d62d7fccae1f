/*
 * Parses a bracketed array literal into a Constant holding the element Evaluables, parsing each
 * element with ArrayParseRules.elementRule, then wraps that Constant in a BinaryNode built with
 * 134 for each suffix that ArrayParseRules.argumentRule accepts. When the token at i is not type
 * 91 it returns null and consumes nothing, so the caller can try another rule. Once it has
 * matched, a missing element or a wrong separator throws a FormulaParserException instead.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.BinaryNode;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.ast.Expression;
import com.inet.report.formula.ast.PositionedNode;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Recognizes an array in brackets ( [..] ) followed by any number of argument suffixes.
 *
 */
public class BracketArrayRule extends ParseRule {

    @Override
    public ParseResult parse( int i, ParserContext c ) throws FormulaException {
        List<Token> list = c.getTokens();

        Token token = list.get( i );
        if( token.getType() == 91 ) { // [
            // n keeps the start index, used for the final token count and for the source span.
            int n = i;
            Expression expr2 = null;
            ParseResult first;
            // Empty array: i is moved onto the closing token, where the other branches also leave
            // it, so the shared step below can skip it. The count 2 given here is replaced at the
            // end.
            if( ( list.get( i + 1 ) ).getType() == 93 ) { // ]
                expr2 = new Constant( new Evaluable[0], ( list.get( i + 1 ) ).getPosition() );
                i++;
                first = new ParseResult( 2, expr2 );
            } else {
                first = ArrayParseRules.elementRule.parse( i + 1, c );
                if( first == null ) {
                    throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, list.get( i + 1 ) );
                }

                // Skips the opening token and every token of the first element. For "[a]" at i = 0
                // with a one-token element, i becomes 2, which is the closing token.
                i = i + 1 + first.getType();
                Token tok2 = list.get( i );
                if( tok2.getType() != 93 ) {
                    // Each further element must be preceded by type 44; any other token throws
                    // TokenMismatch. The loop stops with i on the type 93 token.
                    ArrayList<Evaluable> exprList = new ArrayList<>( 3 );
                    exprList.add( first.getValue() );

                    do {
                        if( tok2.getType() != 44 ) {
                            throw FormulaParserException.create( ReportErrorCode.TokenMismatch, false, list.get( i ), ")", "'" );
                        }

                        i++;
                        ParseResult next = ArrayParseRules.elementRule.parse( i, c );
                        if( next == null ) {
                            throw FormulaParserException.create( ReportErrorCode.ExpressionRequired, true, list.get( i ) );
                        }

                        exprList.add( next.getValue() );
                        i = i + next.getType();
                        tok2 = list.get( i );
                    } while( tok2.getType() != 93 );

                    expr2 = new Constant( exprList.toArray( new Evaluable[exprList.size()] ), token.getPosition() );
                } else {
                    Evaluable[] evaluables = {first.getValue()};
                    expr2 = new Constant( evaluables, token.getPosition() );
                }
            }

            // In every branch i still points at the closing token here, so the span runs from the
            // opening token to the closing one.
            if( expr2 instanceof PositionedNode ) {
                ( (PositionedNode) expr2 ).setPosition( new SourcePosition( list.get( n ), list.get( i ) ) );
            }

            i++;

            // Each suffix wraps the expression built so far, so the first suffix ends up
            // innermost. The argument is passed to BinaryNode before the array.
            for( ParseResult item = ArrayParseRules.argumentRule.parse( i, c ); item != null; item = ArrayParseRules.argumentRule.parse( i, c ) ) {
                token = list.get( i );
                expr2 = new BinaryNode( 134, item.getValue(), expr2, token.getPosition() );
                i += item.getType();
            }
            
            // For "[1,2]" at i = 0 with no suffix, i is 5 here, which gives a count of 5.
            first.set( i - n, expr2 );
            return first;
        }

        return null;
    }

}
