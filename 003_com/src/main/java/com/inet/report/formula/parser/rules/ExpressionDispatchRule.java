/*
 * Chooses how to parse an expression from the type of the token at pos alone, and hands the rest
 * of the work to one of the shared rule instances in ParserRules. Token type 423 is handled here
 * instead: it looks one token ahead and either builds an ExitFormula that consumes exactly two
 * tokens or throws. A token type with no case yields null.
 */
package com.inet.report.formula.parser.rules;

import com.inet.lib.i18n.Msg;
import com.inet.report.formula.ExitFormula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

/**
 * Dispatches to the rule that matches the type of the current token.
 */
public class ExpressionDispatchRule extends ParseRule {

  @Override
  public ParseResult parse( int pos, ParseContext context ) throws FormulaException {
    switch( context.getTokens().get( pos ).getType() ) {
    case 301:
    case 715:
      return ParserRules.variableRule.parse( pos, context );
    case 400:
      return ParserRules.ifRule.parse( pos, context );
    case 410:
      return ParserRules.constantRule.parse( pos, context );
    case 420:
      return ParserRules.loopRule.parse( pos, context );
    case 422:
    case 430:
      return ParserRules.literalRule.parse( pos, context );
    case 423:
      // Reading pos + 1 assumes a token follows the 423, and every accepted pair reports two
      // consumed tokens.
      switch( context.getTokens().get( pos + 1 ).getType() ) {
      case 350:
        // The 350 follower is accepted only while the eval context has a function name; otherwise
        // a FeatureForbidden error points at the follower token.
        if( context.getEvalContext().getFunctionName() != null ) {
          return new ParseResult( 2, new ExitFormula( context.getTokens().get( pos ).getPosition(), true ) );
        } else {
          ParserToken withToken = context.getTokens().get( pos + 1 );
          throw FormulaParserException.create( ErrorCode.FeatureForbidden, withToken.getPosition(), withToken.getContent(), Msg.getMsg("FormulaDefault"));
        }
      case 420:
        return new ParseResult( 2, new ExitFormula( context.getTokens().get( pos ).getPosition(), false ) );
      case 422:
        return new ParseResult( 2, new ExitFormula( context.getTokens().get( pos ).getPosition(), false ) );
      // The keyword list in this error gains "function" under the same condition that lets the 350
      // case succeed.
      default:
        throw FormulaParserException.create( ErrorCode.KeywordRequired, true, context.getTokens().get( pos + 1 ), "for / do" + (context.getEvalContext().getFunctionName() != null ? " / function" : "") );
      }
    case 600:
    case 601:
    case 602:
    case 603:
      return ParserRules.numberRule.parse( pos, context );
    case 720:
      return ParserRules.callRule.parse( pos, context );
    case 730:
      return ParserRules.arrayRule.parse( pos, context );
    default:
      break;
    }
    // Null means no case matched, and nothing has been consumed.
    return null;
  }
}
