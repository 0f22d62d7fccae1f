/*
 * Turns the token at the given position into a leaf formula node or hands it on to other rules.
 * Boolean literals become constants, type 261 tokens go to the inherited parseToken, and type 264
 * tokens become a one-argument function node built through the context's constants. Each literal
 * case consumes one token. Any other token except the end marker goes through a fixed sequence of
 * other expression rules, and the first non-null result wins.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.ConstantNode;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;

/**
 * A rule matching values and literal constants. Some multiple output values
 * allowed from a matched rule.
 * 
 * <pre>
 * "a" | 1.0 | true | join(range,a) | %{Por1.Name}.name
 * </pre>
 */
public class AtomRule extends Rule
{

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public ParseResult parse( int pos, ParseContext ctx ) throws FormulaException
    {
        Token cur = ctx.getTokens().get( pos );
        switch( cur.getType() )
        {
            case 260:
            {
                // Boolean.valueOf gives true only for the text "true", ignoring case, and false
                // for any other text.
                return new ParseResult( 1, new ConstantNode( Boolean.valueOf( cur.getText() ), 0, cur.toRange() ) );
            }
            case 261:
            {
                return parseToken( cur );
            }
            case 264:
            {
                try
                {
                    // The token text becomes a constant node of type 11, which is the single
                    // argument of function code 1105; a ReportException from this step is caught
                    // below.
                    return new ParseResult( 1, ctx.getConstants().createFunction( 1105,
                                                                     new FormulaNode[] { new ConstantNode( cur.getText(),
                                                                                                           11,
                                                                                                           cur.toRange() ) }, cur ) );
                }
                catch( ReportException e )
                {
                    // Failures while creating the function node are rethrown as a parser exception
                    // positioned on the current token.
                    throw FormulaParserException.create( e, cur );
                }
            }
            case 1000:
            {
                // FormulaRule checks for type 1000 as the end of the token list; returning null
                // here reports no atom and consumes nothing.
                return null;
            }
            default:
            {
                // try the remaining rules in this order
                ParseResult operand;
                if( (operand = ExpressionRules.formulaRule.parse( pos, ctx )) != null )
                {
                    return operand;
                }
                if( (operand = ExpressionRules.functionRule.parse( pos, ctx )) != null )
                {
                    return operand;
                }
                if( (operand = ExpressionRules.atomRule.parse( pos, ctx )) != null )
                {
                    return operand;
                }
                if( (operand = ExpressionRules.postfixRule.parse( pos, ctx )) != null )
                {
                    return operand;
                }
                if( (operand = ExpressionRules.indexRule.parse( pos, ctx )) != null )
                {
                    return operand;
                }
                // Reached only when all five rules above returned null.
                throw FormulaParserException.create( "ExpressionRequired", true, cur );
            }
        }
    }

}
