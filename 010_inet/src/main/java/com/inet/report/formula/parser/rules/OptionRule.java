/*
 * Parses an OPTION statement of exactly three tokens: the OPTION keyword, an option-type token and
 * a number literal. It returns an OptionNode that holds the type token and the evaluated number.
 * It returns null when the first token is not the keyword, so other rules can try that position.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.ConstantValue;
import com.inet.report.formula.ast.OptionNode;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Token-based parser for the OPTION statement
 */
public class OptionRule extends ParseRule
{

  /**
   * {@inheritDoc}
   */
  @Override
  public ParseResult parse( final int currentIndex, final ParseContext context ) throws FormulaException
  {
    int index = currentIndex;
    List<Token> tokens = context.getTokens();
    Token startToken = tokens.get( index++ );
    // OPTION keyword
    if( startToken.getType() == 730 )
    {
      Token optionType = tokens.get( index++ );
      // Only the two token types 432 and 352 are accepted as the option type; the error message
      // lists them as "loop / recursion".
      if( optionType.getType() != 432 && optionType.getType() != 352 )
      {
        throw FormulaParserException.create( ErrorCode.TokenMismatch, true, optionType,
            new Object[]{ "loop / recursion" } );
      }
      Token tnumber = tokens.get( index++ );
      if( tnumber.getType() != 261 )
      {
        throw FormulaParserException.create( ErrorCode.TokenMismatch, true, optionType, new Object[]{ "number" } );
      }
      Object value = null;
      try
      {
        // parseNumber turns the literal into a ConstantValue, which is evaluated at once with a
        // null argument. A ReportException becomes an UnsupportedUseOf error that names the option
        // and the literal text.
        ParseResult pnumber = parseNumber( tnumber );
        value = ( (ConstantValue)pnumber.getValue() ).eval( null );
      }
      catch( ReportException e )
      {
        throw FormulaException.create( ErrorCode.UnsupportedUseOf, tnumber.getPosition(), "OPTION " + optionType.getContent(), tnumber.getContent() );
      }
      // The position runs from the keyword to the number, and the token count is always 3.
      FormulaPosition position = new FormulaPosition( startToken, tnumber );
      // OPTION, type and number
      return new ParseResult( 3, new OptionNode( optionType, value, position ) );
    }
    return null;
  }

}
