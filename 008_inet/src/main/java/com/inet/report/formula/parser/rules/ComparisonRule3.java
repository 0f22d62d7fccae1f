/*
 * Parses a comparison tail made of a type 713 token, one of four comparison operator tokens and a
 * value. It produces an Operation whose left operand is null and whose right operand is the parsed
 * value. The result counts every consumed token. When the first token is not 713, the rule returns
 * null and consumes nothing. A 713 token followed by any other token is an error.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.LocatedFormula;
import com.inet.report.formula.Operation;
import com.inet.report.formula.TextRange;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

import java.util.List;

/**
 * conditional -> '<','>','>=','<=' expr
 * 
 */
public class ComparisonRule3 extends Rule
{

    /**
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int pos, ParseContext ctx ) throws FormulaException
    {
        List<Token> tokens = ctx.getTokens();
        if( tokens.get( pos ).getType() == 713 )
        {
            Token operation = tokens.get( pos + 1 );
            switch( operation.getType() )
            {
                case '<':
                case 710:
                case '>':
                case 711:
                {
                    // The value starts after the marker and the operator, hence pos + 2.
                    ParseResult right = ExpressionRules.valueRule.parse( pos + 2, ctx );

                    if( right == null )
                    {
                        throw FormulaParserException.create( "ExpressionRequired", true, tokens.get( pos + 2 ) );
                    }
                    Operation operator = null;
                    switch( operation.getType() )
                    {
                        case '<':
                        {
                            operator = new Operation( 177, null, right.getFormula(), operation.toRange() );
                            break;
                        }
                        case '>':
                        {
                            operator = new Operation( 175, null, right.getFormula(), operation.toRange() );
                            break;
                        }
                        case 710:
                        {
                            operator = new Operation( 176, null, right.getFormula(), operation.toRange() );
                            break;
                        }
                        case 711:
                        {
                            operator = new Operation( 174, null, right.getFormula(), operation.toRange() );
                            break;
                        }
                    }
                    // The kind grows by 2 to cover the marker and the operator; with a one-token
                    // value it becomes 3.
                    right.update( 2 + right.getKind(), operator );
                    // The location runs from the 713 token to the last value token: with kind 3
                    // the end index is pos - 1 + 3 = pos + 2.
                    if( right.getFormula() != null && right.getFormula() instanceof LocatedFormula )
                    {
                        ((LocatedFormula)right.getFormula()).setLocation( new TextRange( tokens.get( pos ), tokens.get( pos - 1
                            + right.getKind() ) ) );
                    }
                    return right;
                }
                default:
                {
                    // The error lists the four comparison forms accepted after the marker token.
                    throw FormulaParserException.create( "TokenMismatch", false, operation, "<", ">", "<=", ">=" );
                }
            }
        }

        // Null tells the caller that no comparison tail starts here.
        return null;
    }

}
