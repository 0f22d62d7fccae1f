/*
 * Parses a counted loop made of a leading keyword token, an identifier for the loop variable, a
 * separator token, a start value, "to", an end value, an optional step clause, "do" and a body
 * expression. Tokens are read strictly in that order from the ParseContext's shared token list.
 * Each sub-expression is handed to a rule in ExpressionRules, which reports how many tokens it
 * consumed. Once the sequence is complete, the parts go into a ForStatement that is registered
 * with the context's formula registry and returned in place of the consumed tokens.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.ConstantFormula;
import com.inet.report.formula.ForStatement;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.Variable;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

public class ForLoopRule2 extends ParseRule {
    
  /**
   * Returns null only when the first token is not the loop keyword, so the caller can try another
   * rule. Past that point, any missing or mismatched piece throws a FormulaParserException
   * instead.
   */
  @Override
  public ParseResult parse( int pos, ParseContext context ) throws FormulaException {
      List<ParserToken> tokens = context.getTokens();
      int start = pos;
      Variable myVar;
      ParserToken nextToken = tokens.get( pos++ );
      if( nextToken.getType() != 420 ) {
        return null;
      }
      nextToken = tokens.get( pos++ );
      if( nextToken.getType() != 301 ) {
        throw FormulaParserException.create( ErrorCode.IdentifierRequired, true, nextToken );
      }
      // The variable is resolved before the rest of the loop is parsed. A ReportException from the
      // lookup is rethrown as a parser exception that keeps its message and error code and points
      // at the identifier token.
      try {
        myVar = context.resolveVariable( nextToken, false );
      } catch( ReportException e ) {
        throw FormulaParserException.create( e.getMessage(), false, nextToken, e.getErrorCode() );
      }
      nextToken = tokens.get( pos++ );
      if( nextToken.getType() != 708 ) {
        throw FormulaParserException.create( ErrorCode.TokenMismatch, false, nextToken,
          context.getTokenNames().getTokenName( 708 ) );
      }
      // The start value is parsed with START_VALUE, while the end, step and body all use
      // EXPRESSION.
      ParseResult start_val = ExpressionRules.START_VALUE.parse( pos, context );
      if( start_val == null ) {
        throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( pos ) );
      }
      pos += start_val.getConsumed();
      nextToken = tokens.get( pos++ );
      if( nextToken.getType() != 500 ) {
        throw FormulaParserException.create( ErrorCode.KeywordRequired, true, nextToken, "to" );
      }
      ParseResult end_val = ExpressionRules.EXPRESSION.parse( pos, context );
      if( end_val == null ) {
        throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, nextToken );
      }
      pos += end_val.getConsumed();
      // The token is only peeked here. Because the step clause is optional, pos moves past it only
      // when it is the step token, type 421, and otherwise stays for the "do" check.
      nextToken = tokens.get( pos );
      ParseResult step_val = null;
      if( nextToken.getType() == 421 ) {
        pos++;
        step_val = ExpressionRules.EXPRESSION.parse( pos, context );
        if( step_val == null ) {
          throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, nextToken );
        }
        pos += step_val.getConsumed();
      }
      nextToken = tokens.get( pos++ );
      if( nextToken.getType() != 422 ) {
        throw FormulaParserException.create( ErrorCode.KeywordRequired, true, nextToken, "do" );
      }
      // check for expressions
      ParseResult body = ExpressionRules.EXPRESSION.parse( pos, context );
      if( body == null ) {
        throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, nextToken );
      }
      pos += body.getConsumed();

      ParserToken startToken = tokens.get( start );
      ForStatement st = new ForStatement( ForStatement.Kind.FOR, startToken.getPosition() );
      // The registry receives the same object that the following lines fill in, even though it is
      // registered before its parts are set.
      context.getFormulaRegistry().registerLoop( st );
      st.setVariable( myVar );
      st.setStart( start_val.getFormula() );
      st.setEnd( end_val.getFormula() );
      st.setBody( body.getFormula() );
      st.setVariable( myVar );
      st.setPosition( new SourceSpan( tokens.get( start ), tokens.get( pos - 1 ) ) );

      if( step_val != null ) {
        st.setStep( step_val.getFormula() );
      } else {
        // default step is 1
        st.setStep( new ConstantFormula( Integer.valueOf( 1 ), 6, startToken.getPosition() ) );
      }
      // The body's ParseResult is reused as the return value and is rewritten to cover every token
      // from start to pos. With single-token start, end and body values and no step, that is
      // keyword, identifier, separator, start, to, end, do and body, so 8 tokens.
      body.replaceWith( pos - start, st );
      return body;
  }
  
}
