/*
 * Parses a primary expression by choosing a rule from the first token's type; ATOM handles every
 * type not listed. It then wraps the result in one subscript Operation per bracket that follows.
 * Unlike most rules here, it never returns null: a failed match throws, so it is meant for
 * positions where an expression is required.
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

/**
 * Handles a primary expression by dispatching on its first token to the matching rule,
 * then applies trailing array subscripts.
 */
public class PrimaryRule extends ParseRule
{

  @Override
  public ParseResult parse( int offset, ParseContext context ) throws FormulaException
  {
    ParserToken token = context.getTokens().get( offset );
    ParseResult result;

    // Only the first token is inspected to choose a rule; no rule is tried after a chosen one
    // fails.
    switch( token.getType() )
    {
      case 40:
        result = ExpressionRules.PARENTHESES.parse( offset, context );
        break;
      case 400:
        result = ExpressionRules.IF_STATEMENT.parse( offset, context );
        break;
      case 410:
        result = ExpressionRules.SELECT.parse( offset, context );
        break;
      case 420:
        result = ExpressionRules.FOR_STATEMENT.parse( offset, context );
        break;
      case 422:
      // Both token types start a loop, so they share one rule.
      case 430:
        result = ExpressionRules.LOOP_STATEMENT.parse( offset, context );
        break;
      case 720:
        result = ExpressionRules.INDEXED_REFERENCE.parse( offset, context );
        break;
      case 730:
        result = ExpressionRules.KEYWORD_EXPRESSION.parse( offset, context );
        break;
      default:
        result = ExpressionRules.ATOM.parse( offset, context );
    }

    if( result != null )
    {
      int i = offset + result.getTokenCount();
      // Subscripts are added here when the next token is "[".
      if( context.getTokens().get( i ).getType() == 91 )
      {
        Formula indexes = result.getFormula();
        ParseResult index = null;
        // Each subscript nests the formula so far as the right operand. The attached count runs
        // from the offset through the last closing bracket.
        while( ( index = ExpressionRules.ARRAY_INDEX.parse( i, context ) ) != null )
        {
          i += index.getTokenCount();
          indexes = new Operation( 134, index.getFormula(), indexes, new SourceSpan( context.getTokens().get( offset ), context.getTokens().get( i - 1 ) ) );
        }
        result.attach( i - offset, indexes );
      }
      return result;
    }

    // Reached only when the chosen rule returned null; the error points at the first token.
    throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, token );
  }
}
