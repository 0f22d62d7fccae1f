/*
 * Parses a bracketed list of expressions into a single ConstantValue holding an Evaluable array,
 * then lets RuleRegistry.indexRule absorb any number of suffixes that follow the closing token.
 * Elements are parsed one at a time with RuleRegistry.isRule. Each element's consumed token count,
 * read through getValueType(), moves nextPos on to the next separator or closing token. The method
 * returns null when the token at pos is not type 91 and throws FormulaParserException when an
 * element or separator is missing. Otherwise it reports how many tokens the literal and its
 * suffixes used in total.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.BinaryOperator;
import com.inet.report.formula.ast.ChildNode;
import com.inet.report.formula.ast.ConstantValue;
import com.inet.report.formula.ast.FormulaNode;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches a bracketed array literal, e.g. {@code [1,2,3]} or {@code ['a','b']}.
 * An empty literal {@code []} produces a {@link ConstantValue} holding an empty
 * {@link Evaluable} array; a literal with one or more comma-separated
 * expressions produces a {@link ConstantValue} wrapping an {@link Evaluable} array.
 * Trailing suffixes are consumed and wrapped as {@link BinaryOperator}
 * nodes with operator code {@code 134}.
 */
public class ArrayLiteralRule extends ParseRule
{
    @Override
    public ParseResult parse( int pos, ParseContext context ) throws FormulaException
    {
        List<Token> tokens = context.getTokens();
        Token startToken = tokens.get( pos );

        // Any other start token leaves the rule unmatched so the caller can try its next
        // alternative; nothing is consumed.
        if( startToken.getType() == 91 )
        {
            int nextPos = pos + 1;
            ParseResult result = null;
            FormulaNode formulaNode = null;

            // A closing token (type 93) directly after the opening one is the empty case; nextPos
            // stays on that closing token so the shared step below moves past it.
            if( tokens.get( nextPos ).getType() == 93 )
            {
                // Empty array literal: []
                formulaNode = new ConstantValue( new Evaluable[0], tokens.get( nextPos ).getPosition() );
                // The 2 is overwritten at the end by the full count, which for a bare empty
                // literal is also 2.
                result = new ParseResult( 2, formulaNode );
            }
            else
            {
                result = RuleRegistry.isRule.parse( nextPos, context );

                if( result == null )
                {
                    throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( nextPos ), new Object[]{} );
                }

                // nextPos now points at the token right after the first element, which is either
                // the closing token or a separator.
                nextPos += result.getValueType();
                Token endToken = tokens.get( nextPos );

                if( endToken.getType() != 93 )
                {
                    List<Evaluable> vector = new ArrayList<Evaluable>( 3 );
                    vector.add( result.getValue() );

                    // A do-while is used because endToken is already known not to close the
                    // literal, so the first pass must find a separator (type 44).
                    do
                    {
                        if( endToken.getType() != 44 )
                        {
                            throw FormulaParserException.create( ErrorCode.TokenMismatch, false, tokens.get( nextPos ), new Object[]{ ")", "'" } );
                        }

                        nextPos++;
                        ParseResult tempResult = RuleRegistry.isRule.parse( nextPos, context );

                        if( tempResult == null )
                        {
                            throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( nextPos ), new Object[]{} );
                        }

                        vector.add( tempResult.getValue() );
                        nextPos += tempResult.getValueType();
                        endToken = tokens.get( nextPos );
                    }
                    while( endToken.getType() != 93 );

                    // Worked example: tokens [ 1 , 2 ] at pos 0 put nextPos on 2 after the first
                    // element, on 3 after the separator and on 4 after the second element, where
                    // the closing token ends the loop with two elements collected.
                    formulaNode = new ConstantValue( vector.toArray( new Evaluable[vector.size()] ), startToken.getPosition() );
                }
                else
                {
                    // Single-element array literal: [expr]
                    formulaNode = new ConstantValue( new Evaluable[]{ result.getValue() }, startToken.getPosition() );
                }
            }

            // The node's position is widened to span from the opening token to the closing token,
            // replacing the single-token position given in the constructor.
            if( formulaNode instanceof ChildNode )
            {
                ( (ChildNode) formulaNode ).setPosition(
                    new FormulaPosition( tokens.get( pos ), tokens.get( nextPos ) ) );
            }

            // Steps past the closing token; in the example above nextPos becomes 5.
            nextPos = nextPos + 1;
            ParseResult tempResult = RuleRegistry.indexRule.parse( nextPos, context );

            // Consume trailing suffixes: [...][idx] etc.
            while( tempResult != null )
            {
                Token indexToken = tokens.get( nextPos );
                // Each suffix wraps the node built so far as the second operand, so [1,2][0][1]
                // nests with the last suffix outermost.
                formulaNode = new BinaryOperator( 134, tempResult.getValue(), formulaNode, indexToken.getPosition() );
                nextPos += tempResult.getValueType();
                tempResult = RuleRegistry.indexRule.parse( nextPos, context );
            }

            // The returned count runs from the opening token through the last suffix, which is 5
            // for [1,2] with no suffix.
            result.set( nextPos - pos, formulaNode );
            return result;
        }

        return null;
    }
}
