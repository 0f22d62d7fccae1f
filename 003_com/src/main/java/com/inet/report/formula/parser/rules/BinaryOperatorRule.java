/*
 * Parses a left-associative chain of binary operators that share one precedence level. It reads an
 * operand with the wrapped rule, then repeatedly reads an operator from the configured token types
 * followed by another operand. Each step wraps the tree built so far as the left side of a new
 * Operation, so a op b op c becomes ((a op b) op c). ExpressionRules stacks these instances so
 * that each level takes its operands from the next tighter level.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.Operation;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * 
 * Syntactic rule for binary language operators
 */
public class BinaryOperatorRule extends ParseRule
{


    // token types of operators that match this rule
    private int[] operatorTypes;
    /**
     * Rule used for both sides of every operator. In ExpressionRules it is the next tighter
     * precedence level.
     */
    private ParseRule operandRule;


    /**
     * Constructor
     */
    public BinaryOperatorRule( ParseRule operandRule, int[] operatorTypes )
    {
        this.operatorTypes = operatorTypes;
        this.operandRule = operandRule;
    }


    @Override
    public ParseResult parse( int index, ParseContext context ) throws FormulaException
    {
        List<ParserToken> tokens = context.getTokens();
        int indexStart = index;
        ParserToken token = tokens.get( index );

        // try operand
        ParseResult operandResult = operandRule.parse( index, context );
        if( operandResult != null )
        {
            Formula left = operandResult.getFormula();

            // read operators
            index = indexStart + operandResult.getPosition();

            boolean nextOperator = true;
            int operatorPrecedence = 0;
            while( nextOperator )
            {
                // The token after each operand is read without a bounds check, so the token list
                // must extend past every operand this rule can consume.
                ParserToken nextToken = tokens.get( index );
                int nextType = nextToken.getType();
                nextOperator = false;

                // check if next token is supported by this expression
                for( int nextPosition : operatorTypes )
                {
                    if( nextPosition == nextType )
                    {
                        nextOperator = true;
                        // The Operation receives the value from the shared precedence table for
                        // this token type, not the token type itself.
                        operatorPrecedence = precedence[nextType];
                    }
                }

                // found
                if( nextOperator )
                {
                    index++; // skip operator

                    ParseResult rightResult = operandRule.parse( index, context );

                    // A missing right operand throws ValueRequired at the token after the operator
                    // instead of returning null.
                    if( rightResult != null )
                    {
                        index += rightResult.getPosition();

                        // combine operation and next operation
                        SourceSpan position = new SourceSpan( tokens.get( indexStart ), tokens.get( index - 1 ) );
                        // The span always starts at the chain's first operand, so each nested
                        // Operation covers everything from the chain start through its own right
                        // operand.
                        left = new Operation( operatorPrecedence, left, rightResult.getFormula(), position );
                    }
                    else
                    {
                        // this is an error
                        // missing operand
                        String[] expectedTokens = new String[operatorTypes.length];

                        for( int i = 0; i < operatorTypes.length; i++ )
                        {
                            expectedTokens[i] = context.getCurrentField().getTokenName( operatorTypes[i] );
                        }

                        // [must have...]
                        throw FormulaParserException.create( ErrorCode.ValueRequired, true, tokens.get( index ) );
                    }
                }
            }

            // If no operator followed the first operand, that operand's own result is returned
            // unchanged. Otherwise a new result covers every consumed token; for example, operand,
            // operator, operand at 4 to 6 gives a length of 3.
            if( left != operandResult.getFormula() )
            {
                operandResult = new ParseResult( index - indexStart, left );
            }
        }

        return operandResult;
    }


}
