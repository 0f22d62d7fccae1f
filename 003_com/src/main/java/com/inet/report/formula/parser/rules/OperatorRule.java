/*
 * Parses either a prefix operator followed by one operand or an operand optionally followed by one
 * binary operator and a second operand. Operands are parsed through OPERAND. The combined
 * Operation becomes the formula of the last operand's ParseResult, which is returned with a count
 * measured from the offset.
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
 * Handles a prefix operator applied to one operand, or a binary operator between two operands.
 * The operation code is looked up from the operator's token type.
 */
public class OperatorRule extends ParseRule
{

  @Override
  public ParseResult parse( int offset, ParseContext context ) throws FormulaException
  {
    List<ParserToken> tokens = context.getTokens();
    int next;
    ParserToken token;
    ParseResult result;
    token = (ParserToken)tokens.get( offset );
    next = token.getType();
    switch( next )
    {
      // These four token types are prefix operators; the operand must start right after the
      // operator token.
      case 504:
      case 505:
      case 506:
      case 507:
        result = ExpressionRules.OPERAND.parse( offset + 1, context );
        if( result != null )
        {
          // The prefix Operation has no left operand. Its span ends at offset + operand count,
          // because the operand starts one token after the operator.
          Operation operation = new Operation( TOKEN_OPERATIONS[next], null, result.getFormula(), new SourceSpan( tokens.get( offset ), tokens.get( offset + result.getTokenCount() ) ) );
          // One is added for the operator token; for example, a three-token operand gives a count
          // of 4.
          result.attach( result.getTokenCount() + 1, operation );
          return result;
        }
        throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( offset + 1 ) );
      default:
        // Any other first token must start an operand; when OPERAND returns null, this rule also
        // returns null.
        result = ExpressionRules.OPERAND.parse( offset, context );
        if( result != null )
        {
          int i = offset + result.getTokenCount();
          next = ( (ParserToken)tokens.get( i ) ).getType();
          switch( next )
          {
            // Only one binary operator is consumed per call; any tokens after the right operand
            // are left to the caller.
            case 500:
            case 501:
            case 502:
            case 503:
              ParseResult expr2 = ExpressionRules.OPERAND.parse( ++i, context );
              if( expr2 != null )
              {
                Operation operation = new Operation( TOKEN_OPERATIONS[next], result.getFormula(), expr2.getFormula(), new SourceSpan( tokens.get( offset ), tokens.get( i + expr2.getTokenCount() - 1 ) ) );
                // Example: a two-token left operand at 0 and 1, the operator at 2, and a one-token
                // right operand at 3 give a count of 1 + 3 - 0 = 4.
                expr2.attach( expr2.getTokenCount() + i - offset, operation );
                return expr2;
              }
              throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( i ) );
            default:
              // A left operand with no binary operator after it is returned as is, with its own
              // count.
              return result;
          }
        }
        return null;
    }
  }
}
