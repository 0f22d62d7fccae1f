package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.BinaryOperator;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Parser rule for binary operations. It parses an operand with the next rule and then, as long as one of the operator
 * tokens follows, another operand with the same rule. The operands are combined from left to right, each operator with
 * its precedence.
 */
public class ChainRule extends ParseRule
{

  private int[] tokenType;

  private ParseRule next;

  /**
   * @param next the next rule in the rule chain
   * @param tokenType the token types to parse
   */
  public ChainRule( ParseRule next, int[] tokenType )
  {
    this.tokenType = tokenType;
    this.next = next;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ParseResult parse( final int currentIndex, final ParseContext context ) throws FormulaException
  {
    List<Token> tokens = context.getTokens();
    int index = currentIndex;
    Token root = tokens.get( currentIndex );
    ParseResult result = next.parse( index, context );

    if( result != null )
    {
      int prec = 0;
      Evaluable eval = result.getValue();
      // index now points at the first token after the left operand.
      index = currentIndex + result.getValueType();
      boolean foundOperator = true;
      // Each pass consumes one operator and its right operand. The loop ends at the first token
      // that is none of the operator types.
      do
      {
        int token = tokens.get( index ).getType();
        foundOperator = false;
        for( int i = 0; i < tokenType.length; i++ )
        {
          if( tokenType[i] == token )
          {
            foundOperator = true;
            // Each operator uses its own precedence, looked up by its token type.
            prec = precedenceTable[token];
          }
        }

        if( foundOperator )
        {
          index++;
          ParseResult rhs = next.parse( index, context );

          if( rhs != null )
          {
            index += rhs.getValueType();
            // The position always starts at the first token of the chain, so for "a + b - c" the
            // outer node spans a to c.
            FormulaPosition position = new FormulaPosition( tokens.get( currentIndex ), tokens.get( index - 1 ) );
            // Operands combine from the left: the result so far becomes the left operand, so "a -
            // b - c" is (a - b) - c.
            eval = new BinaryOperator( prec, eval, rhs.getValue(), position );
          }
          else
          {
            String[] names = new String[tokenType.length];
            for( int i = 0; i < tokenType.length; i++ )
            {
              names[i] = context.getLexer().getTokenName( tokenType[i] );
            }
            // An operator without a right operand is reported at the token after the operator.
            throw FormulaParserException.create( ErrorCode.ValueRequired, true,
                tokens.get( index ) );
          }
        }
      }
      while( foundOperator );

      // A new result is built only if at least one operator was found. Otherwise the next rule's
      // result is returned unchanged.
      if( eval != result.getValue() )
      {
        result = new ParseResult( index - currentIndex, eval );
      }
    }

    return result;
  }

}
