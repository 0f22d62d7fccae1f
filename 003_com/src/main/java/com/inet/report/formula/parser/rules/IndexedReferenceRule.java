/*
 * Parses a keyword (type 720), an optional flag keyword, a variable identifier, and a bracketed
 * expression. It builds an Assignment of that expression to the variable, with the flag passed as
 * a boolean. After the leading keyword, every missing piece throws; the rule returns null only
 * when the leading keyword is absent.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Assignment;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.Variable;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Handles a keyword followed by an optional flag keyword, a variable identifier and a bracketed expression.
 * The result is an assignment to the variable that carries the flag.
 */
public class IndexedReferenceRule extends ParseRule
{

  @Override
  public ParseResult parse( int offset, ParseContext context ) throws FormulaException
  {
    List<ParserToken> tokens = context.getTokens();
    if( tokens.get( offset ).getType() == 720 )
    {
      int i = offset + 1;
      boolean shared = false;
      ParserToken varToken = tokens.get( i );
      // The flag keyword is consumed only when it directly follows the leading keyword; its
      // presence becomes the shared argument of the Assignment.
      if( varToken.getType() == 721 )
      {
        shared = true;
        i++;
        varToken = tokens.get( i );
      }
      if( varToken.getType() == 301 )
      {
        Variable var = context.findVariable( varToken, false );
        // The pre-increment moves past the identifier, so next is the token that must open the
        // bracket.
        ParserToken next = tokens.get( ++i );
        if( next.getType() != 91 )
        {
          throw FormulaParserException.create( ErrorCode.TokenMismatch, false, next, context.getTokenizer().getTokenName( 91 ) );
        }
        i++;
        ParseResult index = ExpressionRules.EXPRESSION.parse( i, context );
        if( index == null )
        {
          throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, next );
        }
        i += index.getTokenCount();
        ParserToken rBracket = tokens.get( i );
        if( rBracket.getType() != 93 )
        {
          throw FormulaParserException.create( ErrorCode.TokenMismatch, false, rBracket, context.getTokenizer().getTokenName( 93 ) );
        }
        i++;
        // Example: keyword, flag, identifier, "[", one-token expression, "]" at offset 0 leaves i
        // at 6, so the count is 6 and the span runs from token 0 to token 5.
        index.attach( i - offset, new Assignment( var, index.getFormula(), shared, new SourceSpan( tokens.get( offset ), tokens.get( i - 1 ) ) ) );
        return index;
      }
      // Any token other than an identifier after the keyword or flag is an error here, not a
      // reason to return null.
      throw FormulaParserException.create( ErrorCode.IdentifierRequired, true, varToken );
    }
    return null;
  }
}
