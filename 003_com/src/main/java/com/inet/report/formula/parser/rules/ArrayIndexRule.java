/*
 * Parses one bracketed subscript. When the token at the offset is an opening bracket, it parses
 * the index expression after it and requires a closing bracket. It returns the index formula with
 * a token count that covers both brackets, or null when no bracket starts here.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Handles array index access: [expr].
 */
public class ArrayIndexRule extends ParseRule
{

  @Override
  public ParseResult parse( int offset, ParseContext context ) throws FormulaException
  {
    List<ParserToken> tokens = context.getTokens();
    if( tokens.get( offset ).getType() == 91 )
    {
      ParseResult inner = ExpressionRules.INDEX_EXPRESSION.parse( offset + 1, context );
      if( inner == null )
      {
        throw FormulaParserException.create( ErrorCode.RangeIndexRequired, true, tokens.get( offset + 1 ) );
      }
      // Example: a bracket at 5 and a three-token index at 6 to 8 put end at 9, so the count
      // attached below is 9 - 5 + 1 = 5.
      int end = offset + 1 + inner.getTokenCount();
      if( tokens.get( end ).getType() != 93 )
      {
        throw FormulaParserException.create( ErrorCode.TokenMismatch, false, tokens.get( end ), context.getTokenizer().getTokenName( 93 ) );
      }
      inner.attach( end - offset + 1, inner.getFormula() );
      return inner;
    }
    return null;
  }
}
