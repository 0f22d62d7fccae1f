/*
 * Parses one primary value from the current token. Boolean tokens, number literals and 264 tokens
 * are handled directly, each using one token, and the end-of-formula token gives null. Any other
 * token is offered to the builtin chain, identifier chain, unary and assignment rules in that
 * order, and the first non-null result wins. If all four return null, ValueRequired is thrown at
 * the token.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.ConstantValue;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.formula.parser.FunctionReference;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Parser rule for primary values. This rule parses constants and delegates all other tokens to the sub rules.
 */
public class PrimaryRule3 extends ParseRule
{

  /**
   * A single shared key is used for every lookup evaluable this rule creates.
   */
  private static final FunctionReference lookupKey = new FunctionReference( 1105 );

  /**
   * {@inheritDoc}
   */
  @Override
  public ParseResult parse( final int currentIndex, final ParseContext context ) throws FormulaException
  {
    List<Token> tokens = context.getTokens();
    Token token = tokens.get( currentIndex );
    switch( token.getType() )
    {
      // boolean constant
      case 260:
        // Boolean.valueOf gives true only for the text "true" in any case, and false for any other
        // content.
        return new ParseResult( 1, new ConstantValue( Boolean.valueOf( token.getContent() ), 8,
            token.getPosition() ) );

      // the content is passed as a constant to the lookup function
      case 264:
        try
        {
          // The token content becomes the only argument of the lookup evaluable, which is
          // registered with the profile. A ReportException is rethrown as a parser exception that
          // keeps its message and error code.
          Evaluable lookup = context.getFunctionFactory().createEvaluable( lookupKey,
              new Evaluable[]{ new ConstantValue( token.getContent(),
                  11, token.getPosition() ) }, token );
          context.getProfile().registerEvaluable( lookup );
          return new ParseResult( 1, lookup );

        }
        catch( ReportException e )
        {
          throw FormulaParserException.create( e.getMessage(), false, token, e.getErrorCode() );
        }

      // number literal
      case 261:
        return parseNumber( token );

      // end of the formula
      case 1000:
        return null;

      // delegate to the sub rules
      default:

        // The order of these attempts matters, because an earlier rule that matches hides the
        // later ones.
        ParseResult result = ParseRules.builtinChainRule.parse( currentIndex, context );
        if( result != null )
        {
          return result;
        }

        result = ParseRules.identifierChainRule.parse( currentIndex, context );
        if( result != null )
        {
          return result;
        }

        result = ParseRules.unaryRule.parse( currentIndex, context );
        if( result != null )
        {
          return result;
        }

        result = ParseRules.assignmentRule.parse( currentIndex, context );
        if( result != null )
        {
          return result;
        }

        throw FormulaParserException.create( ErrorCode.ValueRequired, true, token );
    }

  }

}
