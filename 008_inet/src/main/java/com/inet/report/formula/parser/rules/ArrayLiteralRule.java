/*
 * Parses a bracketed array literal into a ConstantNode that holds the element nodes, and returns
 * null when the token at index is not '['. Elements come from ExpressionRules.elementRule and must
 * be separated by ','. Any subscripts that ExpressionRules.subscriptRule finds right after the
 * closing ']' wrap the literal in operations with operator 134, and the reported count runs from
 * '[' through the last subscript.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.ConstantNode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.LocatedFormula;
import com.inet.report.formula.Operation;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * This parse the array literal notation.
 */
public class ArrayLiteralRule extends Rule
{
    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int index, ParseContext context ) throws FormulaException
    {
        List<Token> tokens = context.getTokens();
        Token token = tokens.get( index );
        if( token.getType() != '[' )
        {
            return null;
        }

        int startIndex = index;
        FormulaNode literal;
        ParseResult result;
        index++;
        // An empty literal "[]" gives a zero-length array whose range is the ']' token; the other
        // cases use the '[' token.
        if( tokens.get( index ).getType() == ']' )
        {
            literal = new ConstantNode( new FormulaNode[0], tokens.get( index ).toRange() );
            // The count 2 set here is replaced by the final update, like every other count in this
            // method.
            result = new ParseResult( 2, literal );
        }
        else
        {
            // The ParseResult of the first element is reused as the method's result, and its count
            // and formula are overwritten at the end.
            result = ExpressionRules.elementRule.parse( index, context );
            if( result == null )
            {
                throw FormulaParserException.create( "ExpressionRequired", true, tokens.get( index ) );
            }
            index += result.getKind();
            token = tokens.get( index );
            if( token.getType() == ']' )
            {
                FormulaNode[] arr = new FormulaNode[1];
                arr[0] = result.getFormula();
                literal = new ConstantNode( arr, tokens.get( startIndex ).toRange() );
            }
            else
            {
                // Each pass needs a ',' and then an element, so "[1 2]" fails with TokenMismatch
                // at the second value, and a comma with no element after it fails with
                // ExpressionRequired.
                ArrayList<FormulaNode> elementList = new ArrayList<FormulaNode>( 3 );
                elementList.add( result.getFormula() );
                do
                {
                    if( token.getType() != ',' )
                    {
                        throw FormulaParserException.create( "TokenMismatch", false, tokens.get( index ), ")", "'" );
                    }
                    index++;
                    ParseResult element = ExpressionRules.elementRule.parse( index, context );
                    if( element == null )
                    {
                        throw FormulaParserException.create( "ExpressionRequired", true, tokens.get( index ) );
                    }
                    elementList.add( element.getFormula() );
                    index += element.getKind();
                    token = tokens.get( index );
                }
                while( token.getType() != ']' );
                literal = new ConstantNode( elementList.toArray( new FormulaNode[elementList.size()] ), tokens.get( startIndex ).toRange() );
            }
        }
        if( literal != null && literal instanceof LocatedFormula )
        {
            ( (LocatedFormula)literal ).setLocation( new TextRange( tokens.get( startIndex ), tokens.get( index ) ) );
        }
        // Steps past ']' so that subscript parsing starts on the token after the literal.
        index++;
        // check if additional subscripts follow the array and add these operations to this literal
        ParseResult subscript = ExpressionRules.subscriptRule.parse( index, context );
        while( subscript != null )
        {
            Token subToken = tokens.get( index );
            // The subscript becomes the left operand and the node built so far the right one, so
            // chained subscripts nest outward.
            literal = new Operation( 134, subscript.getFormula(), literal, subToken.toRange() );
            index += subscript.getKind();
            subscript = ExpressionRules.subscriptRule.parse( index, context );
        }
        // With one-token elements, "[1,2][0]" from index 0 ends the list at index 4 and steps to
        // 5, and a three-token subscript moves index to 8, so 8 tokens are reported.
        result.update( index - startIndex, literal );
        return result;
    }
}
