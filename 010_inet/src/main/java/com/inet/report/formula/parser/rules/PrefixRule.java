/*
 * Parses an operand with the next rule, with an optional single prefix operator of one configured
 * token type before it. When that token is present, the operand is wrapped in a BinaryOperator
 * with a null left operand and the operator's precedence. Otherwise the next rule's result is
 * returned unchanged.
 */
package com.inet.report.formula.parser.rules;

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
 * Parser for prefix operators like "-1" or "not 3"
 */
public class PrefixRule extends ParseRule
{

  /**
   * Also used as the index into precedenceTable for the operator built.
   */
  private int tokenType;

  private ParseRule next;

  /**
   * @param next the next rule in the rule chain
   * @param tokenType the token type to parse
   */
  public PrefixRule( ParseRule next, int tokenType )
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
    Token token = tokens.get( currentIndex );
    if( token.getType() == tokenType )
    {
      // An operand is required after the operator; a null result throws VariableRequired at the
      // token after the operator.
      ParseResult result = next.parse( currentIndex + 1, context );
      if( result == null )
      {
        throw FormulaParserException.create( ErrorCode.VariableRequired, true,
            tokens.get( currentIndex + 1 ) );
      }
      // The operator sits at currentIndex, so currentIndex + operand length is the operand's last
      // token. For an operator at 4 and a two-token operand at 5 and 6, the position ends at 4 + 2
      // = 6 and the count returned is 3.
      BinaryOperator unary = new BinaryOperator( precedenceTable[tokenType], null, result.getValue(), new FormulaPosition(
          token, tokens.get( currentIndex + result.getValueType() ) ) );
      return new ParseResult( result.getValueType() + 1, unary );
    }
    else
    {
      // Without the operator, the result of the next rule at the same index is passed through,
      // including null.
      ParseResult result = next.parse( currentIndex, context );
      if( result != null )
      {
        return result;
      }
    }
    return null;
  }

}
