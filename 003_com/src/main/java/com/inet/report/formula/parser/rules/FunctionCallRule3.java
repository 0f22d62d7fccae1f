/*
 * Parses a name token as either a function call or a variable reference, optionally followed by
 * chained subscripts. The name is first looked up in the context's FunctionFactory, and when an
 * argument list in parentheses follows, each argument is parsed by ExpressionRules.EXPRESSION. A
 * known function is built with its arguments, which are null when no parentheses were written. A
 * parenthesized unknown name is an error, and a bare unknown name is resolved as a variable. The
 * formula is registered with the formula registry before any subscript wraps it.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.FormulaReference;
import com.inet.report.formula.Operation;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.parser.FunctionFactory;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.List;

public class FunctionCallRule3 extends ParseRule {
    
  @Override
  public ParseResult parse( int pos, ParseContext context ) throws FormulaException {
    List<ParserToken> tokens = context.getTokens();
    int start = pos;
    ParserToken t = tokens.get( pos++ );
    // Only two token types start this rule. Any other token returns null so the caller can try
    // another rule.
    if( t.getType() != 301 && t.getType() != 621 ) {
      return null;
    }
    ParserToken token = t;
    Formula resultFormula = null;
    ParseResult result;
    Formula[] params = null;
    FunctionFactory.FunctionReference function = context.getFunctionFactory().lookupFunction( token.getContent() );
    ParserToken nextToken = null;
    boolean isFunction = false;
    
    if( tokens.get( pos ).getType() == '(' ) {
      isFunction = true;
      pos++; // skip '('
      t = tokens.get( pos );
      List<Formula> paramList = new ArrayList<>();
      // Each pass parses one argument and then consumes the following ',' or ')', so the loop
      // stops once a ')' has been consumed. For "f ( a , b )" starting at 0, pos ends at 6.
      while( !(t.getType() == ')') ) {
        result = ExpressionRules.EXPRESSION.parse( pos, context );
        if( result == null ) {
          throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( start ) );
        }
        paramList.add( result.getFormula() );
        pos += result.getConsumed();
        // a ',' or ')' must follow each parameter
        t = tokens.get( pos++ );
        if( !(t.getType() == ',' || t.getType() == ')') ) {
          throw FormulaParserException.create( ErrorCode.TokenMismatch, false, t, ",\" or \")" );
        }
      }
      // With an empty list the loop never ran, so pos still sits on ')' and is moved past it here.
      // For "f ( )" starting at 0, pos ends at 3.
      if( paramList.size() == 0 ) {
        pos++;
      }
      params = paramList.toArray( new Formula[paramList.size()] );
    }
    
    if( function != null ) {
      t = tokens.get( start );
      try {
        resultFormula = context.getFunctionFactory().createFunction( function, params, t );
      } catch( FormulaException e ) {
        throw e;
      } catch( ReportException e ) {
        throw FormulaParserException.create( e, t );
      }
    } else if( isFunction ) {
      throw FormulaParserException.create( ErrorCode.UnknownFunction, false, tokens.get( start ), token.getContent() );
    } else {
      // Without parentheses and without a matching function, the name must be a variable. A parser
      // exception from resolveVariable is replaced by one that reports an unknown variable or
      // function at the name token.
      try {
        resultFormula = context.resolveVariable( token, false );
      } catch( FormulaParserException e1 ) {
        throw FormulaParserException.create( ErrorCode.UnknownVariableOrFunction, false, tokens.get( start ), t.getContent() );
      }
    }
    if( resultFormula != null && resultFormula instanceof FormulaReference ) {
      ((FormulaReference)resultFormula).setPosition( new SourceSpan( tokens.get( start ), tokens.get( pos-1 ) ) );
    }
    context.getFormulaRegistry().register( resultFormula );
    nextToken = tokens.get( pos );
    result = null;
    // handle possible subscript, we can chain these, call SUBSCRIPT if you find formula elements after square brackets
    while( nextToken.getType() == '[' && (result = ExpressionRules.SUBSCRIPT.parse( pos, context )) != null ) {
      pos += result.getConsumed();
      resultFormula = new Operation( 134, result.getFormula(), resultFormula, new SourceSpan( tokens.get( start ), tokens.get( pos-1 ) ) );
    }
    return new ParseResult( pos - start, resultFormula );
  }
  
}
