/*
 * Parses a relational condition made of a leading keyword, one of four comparison operator tokens,
 * and an expression. It turns this into an Operation with no left operand, for use as a select
 * case condition. The operator token picks the operation code. Any operator token outside the four
 * accepted types throws, as does a missing expression.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.FormulaReference;
import com.inet.report.formula.Operation;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Handles standalone relational ranges like {@code < 5} or {@code <= 5} used as case conditions of a select statement.
 */
public class RelationalPrefixRule extends ParseRule
{

  @Override
  public ParseResult parse( int offset, ParseContext context ) throws FormulaException
  {
    List<ParserToken> tokens = context.getTokens();
    // Returns null unless the leading keyword is present; after that keyword, every failure
    // throws.
    if( ( (ParserToken)tokens.get( offset ) ).getType() == 713 )
    {
      ParserToken op = tokens.get( offset + 1 );
      switch( op.getType() )
      {
        case 60:
        case 62:
        case 710:
        case 711:
          // The expression starts two tokens after the offset, past the keyword and the operator.
          ParseResult result = ExpressionRules.EXPRESSION.parse( offset + 2, context );
          if( result != null )
          {
            Operation relation = null;
            switch( op.getType() )
            {
              case 60:
                // The Operation's position is only the operator token, not the whole condition.
                relation = new Operation( 177, null, result.getFormula(), op.getPosition() );
                break;
              case 62:
                relation = new Operation( 175, null, result.getFormula(), op.getPosition() );
                break;
              case 710:
                relation = new Operation( 176, null, result.getFormula(), op.getPosition() );
                break;
              case 711:
                relation = new Operation( 174, null, result.getFormula(), op.getPosition() );
                break;
              default:
                break;
            }
            // Two is added for the keyword and the operator; for example, a three-token expression
            // gives a count of 5.
            result.attach( 2 + result.getTokenCount(), relation );
            // After attach, getFormula and getTokenCount refer to the relation and the full count,
            // so this span would run from the keyword to the last expression token.
            if( result.getFormula() != null && result.getFormula() instanceof FormulaReference )
            {
              ( (FormulaReference)result.getFormula() ).setPosition( new SourceSpan( tokens.get( offset ), tokens.get( offset + result.getTokenCount() - 1 ) ) );
            }
            return result;
          }
          throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( offset + 2 ) );
        default:
          // The error lists the four accepted operators in the same order as the case labels.
          throw FormulaParserException.create( ErrorCode.TokenMismatch, false, op, "<", ">", "<=", ">=" );
      }
    }
    return null;
  }
}
