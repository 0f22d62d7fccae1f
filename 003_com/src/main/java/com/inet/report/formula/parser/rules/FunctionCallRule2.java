/*
 * Parses a 720 token, an optional 721 modifier, a 301 identifier and an expression in parentheses
 * into an Assignment of that expression's formula to the resolved variable. The modifier only sets
 * the boolean flag passed to Assignment. Each token that does not fit throws a
 * FormulaParserException at that token. A token at pos that is not 720 returns null.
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
 * A keyword with an optional modifier, followed by an identifier and an expression in parenthesis.
 */
public class FunctionCallRule2 extends ParseRule {
  @Override
  public ParseResult parse( int pos, ParseContext context ) throws FormulaException {
    List<ParserToken> tn = context.getTokens();
    if ( tn.get( pos ).getType() == 720 ) {
      int i = pos + 1;

      ParserToken trueToken = null;
      ParseResult res = null;
      boolean isFunDiv = false;
      trueToken = tn.get( i );

      if ( trueToken.getType() == 721 ) { // optional modifier
        i++;
        trueToken = tn.get( i );
        isFunDiv = true;
      }

      if ( trueToken.getType() == 301 ) { // identifier
        // The identifier is resolved before the parenthesis is checked, so resolution happens even
        // when a later token fails.
        Variable variable = context.resolveReference( trueToken, false );
        int i2 = i + 1;

        trueToken = tn.get( i2 );
        if ( trueToken.getType() != 40 ) {
          throw FormulaParserException.create( ErrorCode.TokenMismatch, false, trueToken, "(" );
        }
        // ( <expression> )
        res = ParserRules.expressionRule.parse( i2 + 1, context );

        if ( res == null ) {
          throw FormulaParserException.create( ErrorCode.VariableRequired, true, trueToken );
        }

        // This steps past "(" and the expression. For example, pos=0 with a modifier puts "(" at 3
        // and a 2-token expression at 4–5, so i2 lands on 6, where ")" must be.
        i2 += 1 + res.getConsumed();
        trueToken = tn.get( i2 );

        if ( trueToken.getType() != 41 ) {
          throw FormulaParserException.create( ErrorCode.TokenMismatch, false, trueToken, ")" );// no )
        }

        i = i2 + 1;

        Assignment cm = new Assignment( variable, res.getFormula(), isFunDiv, new SourceSpan( tn.get( pos ), tn.get( i - 1 ) ) );
        // The expression's ParseResult is reused to carry the Assignment. The count i - pos covers
        // everything from the 720 token through ")", which is 7 in the example above.
        res.attach( i - pos, cm );

        return res;
      } else {
        throw FormulaParserException.create( ErrorCode.IdentifierRequired, false, trueToken );
      }
    }
    return null;
  }
}
