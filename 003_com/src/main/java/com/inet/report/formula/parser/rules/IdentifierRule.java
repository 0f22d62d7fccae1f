/*
 * Parses a field reference token into a FieldRef and adds it to the context's field registry. It
 * then wraps the field in a subscript Operation for each bracket that follows. The result starts
 * with a count of 1, and each subscript raises the attached count to the last consumed token.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FieldRef;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Operation;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;

import java.util.List;

/**
 * Handles a field reference token, registering the field, followed by any number of array subscripts.
 */
public class IdentifierRule extends ParseRule
{

  @Override
  public ParseResult parse( int offset, ParseContext context ) throws FormulaException
  {
    List<ParserToken> tokens = context.getTokens();
    ParserToken token = tokens.get( offset );
    if( token.getType() == 300 )
    {
      FieldRef field = new FieldRef( token.getContent(), token.getPosition() );
      // Registration happens as soon as the token matches, before any subscript is parsed, so a
      // subscript error still leaves the field registered.
      context.getFieldRegistry().add( field );
      ParseResult result = new ParseResult( 1, field );
      ParseResult arrayIndex = null;
      int i = offset + 1;
      while( ( arrayIndex = ExpressionRules.ARRAY_INDEX.parse( i, context ) ) != null )
      {
        i += arrayIndex.getTokenCount();
        // Each pass nests the previous formula as the right operand and the index as the left. For
        // "a[1][2]", i moves 1 to 4 to 7, and the result is Operation(134, 2, Operation(134, 1,
        // a)) with a count of 7.
        result.attach( i - offset, new Operation( 134, arrayIndex.getFormula(), result.getFormula(), new SourceSpan( tokens.get( offset ), tokens.get( i - 1 ) ) ) );
      }
      return result;
    }
    return null;
  }
}
