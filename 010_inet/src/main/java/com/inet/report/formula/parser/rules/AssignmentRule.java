/*
 * Parses an optional assignment. Another rule parses the left side; if an '=' token follows, a
 * right-hand expression is parsed and the result is an AssignNode spanning both sides. An indexed
 * left side is split into its variable and index. Without '=', the left side is returned
 * unchanged, unless it was marked shared or is assignable.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.AssignNode;
import com.inet.report.formula.ast.BinaryOperator;
import com.inet.report.formula.ast.FormulaVariable;
import com.inet.report.formula.ast.NamedVariable;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

public class AssignmentRule extends ParseRule {

    @Override
    public ParseResult parse( int pos, ParseContext context ) throws FormulaException {
        final int start = pos;
        List<Token> tokens = context.getTokens();
        Token token = tokens.get( pos );
        boolean shared = false;
        // A leading token of type 715 sets the shared flag and is stepped over; start still points
        // at it, so it is counted in the final span.
        if( token.getType() == 715 ) {
            shared = true;
            token = tokens.get( ++pos );
        }
        if( token.getType() != 301 ) {
            throw FormulaParserException.create( ErrorCode.IdentifierRequired, true, token );
        }
        ParseResult parse = ParseRules.assignmentRule.parse( pos, context );
        if( parse == null ) {
            if( shared ) {
                throw FormulaParserException.create( ErrorCode.IdentifierRequired, true, token );
            }
            return null;
        }
        // getValueType holds how many tokens the left side consumed, so pos now points just past
        // it. Example: for x = 5 starting at 0, pos becomes 1, the '='; the right side then moves
        // it to 3, giving a span of 3.
        pos += parse.getValueType();
        token = tokens.get( pos );
        if( token.getType() == '=' ) {
            pos++;
            NamedVariable myVariable = null;
            Evaluable myIndex = null;
            Evaluable value = parse.getValue();
            if( value instanceof BinaryOperator ) {
                // 134 is the index operator
                if( ((BinaryOperator)value).getOperator() == 134 ) {
                    // An index node keeps the indexed value on its right and the index on its
                    // left, so only one index level is accepted here. In x[1][2], the right child
                    // is another index node, so IdentifierRequired is thrown.
                    if( !(((BinaryOperator)value).getRight() instanceof FormulaVariable) ) {
                        throw FormulaParserException.create( ErrorCode.IdentifierRequired, true, tokens.get( start ) );
                    }
                    myVariable = (FormulaVariable)((BinaryOperator)value).getRight();
                    myIndex = ((BinaryOperator)value).getLeft();
                }
            } else {
                if( value instanceof NamedVariable ) {
                    myVariable = (NamedVariable)value;
                }
            }
            ParseResult right = ParseRules.expressionRule.parse( pos, context );
            if( right == null ) {
                throw FormulaParserException.create( ErrorCode.ValueRequired, true, tokens.get( pos ) );
            }
            pos += right.getValueType();
            AssignNode node = null;
            if( myIndex != null ) {
                node = new AssignNode( myVariable, right.getValue(), myIndex, new FormulaPosition( tokens.get( start ), tokens
                    .get( pos ) ) );
            } else {
                node = new AssignNode( myVariable, right.getValue(), new FormulaPosition( tokens.get( start ), tokens
                    .get( pos ) ) );
            }
            // The constructor was given a span ending at tokens.get(pos), which is one past the
            // right side; this replaces it with a span ending at pos - 1, the last token consumed.
            node.setPosition( new FormulaPosition( tokens.get( start ), tokens.get( pos - 1 ) ) );
            right.set( pos - start, node );
            return right;
        } else if( shared || isAssignable( parse.getValue() ) ) {
            throw FormulaParserException.create( ErrorCode.TokenMismatch, false, token, new Object[]{ "=" } );
        }
        return parse;
    }

    /**
     * Tests whether the node is a variable, possibly followed by array indexes.
     * 
     * @param value {@link Evaluable}
     * @return true if the node is a variable or an indexed variable, otherwise false
     */
    private boolean isAssignable( Evaluable value ) {
        // Recurses along the right child of nested index nodes, so x, x[1] and x[1][2] are
        // assignable, while any other operator or node type is not.
        if( value instanceof NamedVariable ) {
            return true;
        }
        if( value instanceof BinaryOperator ) {
            if( ((BinaryOperator)value).getOperator() == 134 ) {
                return isAssignable( ((BinaryOperator)value).getRight() );
            } else {
                return false;
            }
        }
        return false;
    }
}
