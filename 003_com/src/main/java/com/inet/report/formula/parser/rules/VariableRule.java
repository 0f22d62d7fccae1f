/*
 * Parses a 300 token into a FieldRef and registers it with the context's symbols. It then applies
 * memberRule repeatedly, wrapping the formula built so far in an Operation with code 134 for each
 * member access. Any other token type returns null.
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
 * Parses a field reference, registers it and applies all following member accesses.
 */
public class VariableRule extends ParseRule {
  @Override
  public ParseResult parse( int pos, ParseContext context ) throws FormulaException {
    List<ParserToken> tn = context.getTokens();
    ParserToken trueToken = tn.get( pos );

    switch( trueToken.getType() ) {
    case 300:
      int i = pos + 1;
      FieldRef fieldRef = new FieldRef( trueToken.getContent(), trueToken.getPosition() );
      context.getSymbols().register( fieldRef );

      ParseResult res = new ParseResult( i - pos, fieldRef );

      // Each pass nests the previous result as the right operand, so two accesses m1 and m2 give
      // Operation(m2, Operation(m1, field)). The span always starts at the field token.
      for( ParseResult m = null; ( m = ParserRules.memberRule.parse( i, context ) ) != null; ) {
        i += m.getConsumed();
        SourceSpan pos2 = new SourceSpan( tn.get( pos ), tn.get( i - 1 ) );
        Operation cn = new Operation( 134, m.getFormula(), res.getFormula(), pos2 );
        res.attach( i - pos, cn );
      }

      return res;
    }
    return null;
  }
}
