/*
 * Parses one of three shapes into an Operation. The first is a 504–507 prefix token applied to the
 * operand after it. The second is a 713 token followed by one of four comparison tokens and an
 * expression. The third is an operand, optionally followed by a 500–503 token and a second
 * operand. Prefix and binary operation codes come from the operatorTypes table, indexed by token
 * type, while each comparison follower maps to a fixed code. The binary form reads one operator
 * and one right operand, so longer chains are not combined in this rule.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.Operation;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Parses an operand with a prefix operator, a keyword followed by a comparison operator and an expression,
 * or an operand optionally followed by a binary operator and a second operand.
 */
public class OperatorRule2 extends ParseRule {
  @Override
  public ParseResult parse( int pos, ParseContext context ) throws FormulaException {
    List<ParserToken> tn = context.getTokens();
    int i = pos;
    ParseResult res = null;

    switch( tn.get( i ).getType() ) {
    case 504:
    case 505:
    case 506:
    case 507:
      res = ParserRules.operandRule.parse( i + 1, context );
      if ( res == null ) {
        throw FormulaParserException.create( ErrorCode.VariableRequired, true, tn.get( i + 1 ) );
      } else {
        // The prefix sits at pos, so pos + consumed is the operand's last token. The result then
        // reports one extra token for the prefix.
        SourceSpan pos2 = new SourceSpan( tn.get( pos ), tn.get( pos + res.getConsumed() ) );
        Operation tex = new Operation( operatorTypes[tn.get( pos ).getType()], null, res.getFormula(), pos2 );
        res.attach( res.getConsumed() + 1, tex );
      }
      break;
    case 713:
      switch( context.getTokens().get( pos + 1 ).getType() ) {
      case 60:
      case 62:
      case 710:
      case 711:
        // The expression starts after the 713 token and the comparison token.
        res = ParserRules.expressionRule.parse( pos + 2, context );
        if ( res == null ) {
          throw FormulaParserException.create( ErrorCode.VariableRequired, true, context.getTokens().get( pos + 2 ) );
        } else {
          Operation tex = null;

          switch( context.getTokens().get( pos + 1 ).getType() ) {
          case 60:
            // The left operand is null in this unary form, and the position is that of the
            // comparison token only.
            tex = new Operation( 177, null, res.getFormula(), context.getTokens().get( pos + 1 ).getPosition() );
            break;
          case 62:
            tex = new Operation( 175, null, res.getFormula(), context.getTokens().get( pos + 1 ).getPosition() );
            break;
          case 710:
            tex = new Operation( 176, null, res.getFormula(), context.getTokens().get( pos + 1 ).getPosition() );
            break;
          case 711:
            tex = new Operation( 174, null, res.getFormula(), context.getTokens().get( pos + 1 ).getPosition() );
            break;
          default:
            break;
          }
          // Two extra tokens are counted: the 713 token and the comparison token.
          res.attach( res.getConsumed() + 2, tex );
        }

        break;
      default:
        throw FormulaParserException.create( ErrorCode.TokenMismatch, false, tn.get( i + 1 ), "<, >, <=, >=" );
      }
      break;
    default:
      // If no operand starts at pos, the rule returns null without consuming anything.
      res = ParserRules.operandRule.parse( pos, context );
      if ( res != null ) {
        i += res.getConsumed();
        int type = tn.get( i ).getType();
        switch( type ) {
        case 500:
        case 501:
        case 502:
        case 503:
          ParseResult res1 = ParserRules.operandRule.parse( i + 1, context );
          if ( res1 == null ) {
            throw FormulaParserException.create( ErrorCode.VariableRequired, true, tn.get( i + 1 ) );
          }

          // For example, with pos=0, a 1-token left operand, the operator at 1 and a 2-token right
          // operand, i becomes 1+1+2=4 and the Operation spans tokens 0 to 3.
          i = i + 1 + res1.getConsumed();
          res1.attach( i - pos, new Operation( operatorTypes[type], res.getFormula(), res1.getFormula(), new SourceSpan( tn.get( pos ), tn.get( i - 1 ) ) ) );
          // The right operand's ParseResult now carries the combined Operation, so it becomes the
          // returned result.
          res = res1;
          break;
        default:
          break;
        }
      }
    }
    return res;
  }
}
