/*
 * Parses an if expression: the keyword, a condition, "then", a then part and an optional else
 * part. Each part is parsed by ExpressionRules.EXPRESSION. When the token after else is again an
 * if token, the else part goes to ELSE_IF_RULE instead, so else-if chains are parsed recursively.
 * The parts are assembled into an IfFormula whose span covers every consumed token, and the
 * condition's ParseResult is rewritten to carry it.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.IfFormula;
import com.inet.report.formula.CompoundFormula;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

public class IfRule extends ParseRule {
    
  @Override
  public ParseResult parse( int pos, ParseContext context ) throws FormulaException {
    List<ParserToken> tokens = context.getTokens();
    int start = pos;
    // is the current token a if
    if( tokens.get( pos ).getType() != 400 ) {
      // Null lets the caller try another rule. Once the keyword has matched, any missing part
      // throws.
      return null;
    }
    pos++;
    // then a condition (expression) must follow
    ParseResult condition = ExpressionRules.EXPRESSION.parse( pos, context );
    if( condition == null ) {
      throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( pos ) );
    }
    pos += condition.getConsumed();
    // then a then is needed
    ParserToken token = tokens.get( pos );
    if( token.getType() != 401 ) {
      throw FormulaParserException.create( ErrorCode.KeywordRequired, true, token, "then" );
    }
    pos++;
    // then an expression is needed
    ParseResult thenPart = ExpressionRules.EXPRESSION.parse( pos, context );
    if( thenPart == null ) {
      throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( pos ) );
    }
    pos += thenPart.getConsumed();
    // and after that we then with chance have an else
    token = tokens.get( pos );
    // A ';' between the then part and else is skipped only when else really follows and the then
    // part is not a CompoundFormula. Otherwise the ';' is left for the caller, and the if ends
    // without an else.
    if( token.getType() == ';' && tokens.get( pos + 1 ).getType() == 402 && !(thenPart.getFormula() instanceof CompoundFormula) ) {
      // allow for ; before else
      pos++;
      token = tokens.get( pos );
    }
    if( token.getType() == 402 ) {
      pos++;
      ParseResult elsePart;
      // The bounds and null checks keep the lookahead right after else from reading past the end
      // of the token list.
      if( pos < tokens.size() && tokens.get( pos ) != null && tokens.get( pos ).getType() == 400 ) {
        elsePart = ExpressionRules.ELSE_IF_RULE.parse( pos, context );
      } else {
        elsePart = ExpressionRules.EXPRESSION.parse( pos, context );
      }
      if( elsePart == null ) {
        throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( pos ) );
      }
      pos += elsePart.getConsumed();

      // now assemble the elements
      IfFormula aif = new IfFormula( IfFormula.Kind.IF );
      aif.setCondition( condition.getFormula() );
      aif.setThenPart( thenPart.getFormula() );
      aif.setElsePart( elsePart.getFormula() );
      aif.setPosition( new SourceSpan( tokens.get( start ), tokens.get( pos - 1 ) ) );

      //replace the consumed elements with our if statement 
      condition.replaceWith( pos - start, aif );
      return condition;
    } else {
      // Without an else, the IfFormula gets no else part, and its span ends at the last token of
      // the then part.
      IfFormula aif = new IfFormula( IfFormula.Kind.IF );
      aif.setCondition( condition.getFormula() );
      aif.setThenPart( thenPart.getFormula() );
      aif.setPosition( new SourceSpan( tokens.get( start ), tokens.get( pos - 1 ) ) );
      condition.replaceWith( pos - start, aif );
      return condition;
    }
  }

}
