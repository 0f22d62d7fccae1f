/*
 * Parses a parenthesized expression, or an empty pair of parentheses, plus any subscripts that
 * follow the closing parenthesis. An empty pair becomes a constant that consumes two tokens.
 * Otherwise the inner expression is parsed, the closing token 41 is required, and each following
 * subscript wraps the value in a BinaryOperator. The rule returns null when the first token is not
 * 40.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.BinaryOperator;
import com.inet.report.formula.ast.ChildNode;
import com.inet.report.formula.ast.ConstantValue;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Parser rule for parentheses
 */
public class ParenthesisRule extends ParseRule
{

  /**
   * {@inheritDoc}
   */
  @Override
  public ParseResult parse( final int currentIndex, final ParseContext context ) throws FormulaException
  {
    List<Token> tokens = context.getTokens();
    Token lparan = tokens.get( currentIndex );
    if( lparan.getType() == 40 )
    {
      ParseResult result;
      int index = currentIndex + 1;

      Token rparan = tokens.get( index );
      if( rparan.getType() == 41 )
      { // () Arg-List
        // The empty pair consumes exactly its two tokens, and the constant takes the position of
        // the closing parenthesis.
        result = new ParseResult( 2, new ConstantValue( 2500, rparan.getPosition() ) );
      }
      else
      {
        // If no expression follows, ValueRequired is thrown; if the expression is not followed by
        // 41, TokenMismatch is thrown.
        result = ParseRules.expressionRule.parse( index, context );

        if( result != null )
        {
          index += result.getValueType();
          Evaluable eval = result.getValue();
          rparan = tokens.get( index );
          if( rparan.getType() == 41 )
          {
            index++;

            // Only ChildNode values get their position widened to include both parentheses.
            if( eval instanceof ChildNode )
            {
              ( (ChildNode)eval ).setPosition( new FormulaPosition( tokens.get( currentIndex ), tokens.get( index - 1 ) ) );
            }

            // Each subscript makes the current value the right operand and the subscript value the
            // left operand, so two subscripts in a row nest two operators with the second one
            // outermost. Each position runs from the opening parenthesis to the subscript's first
            // token.
            ParseResult subscript = ParseRules.subscriptRule.parse( index, context );
            while( subscript != null )
            {
              Token op = tokens.get( index );
              eval = new BinaryOperator( 134, subscript.getValue(), eval, new FormulaPosition( tokens.get( currentIndex ), op ) );
              index += subscript.getValueType();
              subscript = ParseRules.subscriptRule.parse( index, context );
            }

            // The expression's result object is reused with the count of all tokens from the
            // opening parenthesis through the last subscript.
            result.set( index - currentIndex, eval );
          }
          else
          {
            throw FormulaParserException.create( ErrorCode.TokenMismatch, false, tokens.get( index ), ")" );
          }
        }
        else
        {
          throw FormulaParserException.create( ErrorCode.ValueRequired, true,
              tokens.get( index ) );
        }
      }
      return result;
    }
    return null;
  }

}
