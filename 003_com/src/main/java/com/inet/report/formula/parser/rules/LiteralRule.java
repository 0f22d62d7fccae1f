/*
 * Parses a constant token of one type into a ConstantFormula, using the token's content and the
 * constant kind 11. Trailing subscripts are then wrapped around it, in the same way as field
 * references. The rule returns null for any other token.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.ConstantFormula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Operation;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;

import java.util.List;

/**
 * Handles a constant token of one kind, followed by any number of array subscripts.
 */
public class LiteralRule extends ParseRule
{

  @Override
  public ParseResult parse( int offset, ParseContext context ) throws FormulaException
  {
    List<ParserToken> tokens = context.getTokens();
    ParserToken token = tokens.get( offset );
    if( token.getType() == 263 )
    {
      // The initial count of 1 covers only the constant token; each subscript below replaces it
      // with the distance from the offset.
      ParseResult result = new ParseResult( 1, new ConstantFormula( token.getContent(), 11, token.getPosition() ) );
      ParseResult arrayIndex = null;
      int i = offset + 1;
      // The loop stops at the first position where ARRAY_INDEX returns null, so "c[1][2]" nests
      // two subscript operations and ends with a count of 7.
      while( ( arrayIndex = ExpressionRules.ARRAY_INDEX.parse( i, context ) ) != null )
      {
        i += arrayIndex.getTokenCount();
        result.attach( i - offset, new Operation( 134, arrayIndex.getFormula(), result.getFormula(), new SourceSpan( tokens.get( offset ), tokens.get( i - 1 ) ) ) );
      }
      return result;
    }
    return null;
  }
}
