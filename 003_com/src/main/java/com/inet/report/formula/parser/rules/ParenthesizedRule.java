/*
 * Parses "(" inner expression ")" by delegating to innerExpressionRule and returns the inner
 * formula, with the consumed count widened to include both parentheses. A token at pos other than
 * "(" returns null. A missing inner expression or a missing closing parenthesis throws.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.FormulaReference;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 *
 *   <operand> ::= ( <inner expression> )
 *
 */
public class ParenthesizedRule extends ParseRule {
  @Override
  public ParseResult parse( int pos, ParseContext context ) throws FormulaException {
    List<ParserToken> tn = context.getTokens();
    if ( tn.get( pos ).getType() == 40 ) { // "("
      int i = pos + 1;
      ParseResult res = ParserRules.innerExpressionRule.parse( i, context );
      if ( res != null ) {
        i += res.getConsumed();
        if ( tn.get( i ).getType() != 41 ) { // ")"
          throw FormulaParserException.create( ErrorCode.TokenMismatch, false, tn.get( i ), ")" );
        }
        Formula tt = res.getFormula();
        // Only a FormulaReference has its position widened to cover the parentheses; other
        // formulas keep the span the inner rule gave them.
        if ( tt != null && tt instanceof FormulaReference ) {
          ( (FormulaReference)tt ).setPosition( new SourceSpan( tn.get( pos ), tn.get( i ) ) );
        }
        // i points at ")", so i - pos + 1 counts both parentheses. For example, "(" at 0, a
        // 3-token expression and ")" at 4 give 5.
        res.attach( i - pos + 1, res.getFormula() );
        return res;
      } else {
        throw FormulaParserException.create( ErrorCode.RangeIndexRequired, true, tn.get( i ) );
      }
    }
    return null;
  }
}
