/*
 * Parses a primary operand by switching on the current token's type. Boolean constants, literals,
 * tokens passed to a converter function and the end of input are each handled directly, and each
 * of the first three consumes one token. Every other token is offered to five sub-rules in a fixed
 * order.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.ConstantFormula;
import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.parser.FunctionFactory;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

public class PrimaryRule2 extends ParseRule {
    
    /**
     * A single function reference, shared by every call, that is used for the converter case.
     */
    private final static FunctionFactory.FunctionReference stringConverter = new FunctionFactory.FunctionReference( 1105 );
  
    @Override
    public ParseResult parse( int pos, ParseContext context ) throws FormulaException {
      List<ParserToken> tokens = context.getTokens();
      ParserToken t = tokens.get( pos );
      switch( t.getType() ) {
      case 260:
        // boolean constant
        return new ParseResult( 1, new ConstantFormula( Boolean.valueOf( t.getContent() ), 0, t.getPosition() ) );
      case 261:
        return parseLiteral( t );
      case 264:
        // the token content is passed to a converter function
        try {
          // The token content is wrapped as a ConstantFormula and passed as the only argument, and
          // the built function is registered with the registry. A ReportException raised while
          // building it is rethrown as a parser exception at this token.
          Formula formula = context.getFunctionFactory().createFunction( stringConverter, new Formula[]{ new ConstantFormula( t.getContent(), 11, t.getPosition()) }, t );
          context.getFormulaRegistry().registerFunction( formula );
          return new ParseResult( 1, formula );
        } catch( ReportException e ) {
          throw FormulaParserException.create( e, t );
        }
      case 1000:
        // end of the tokens
        return null;
      default:
        // The order matters because the first rule that returns non-null wins: brackets, then
        // collections, numbers, strings and dates. When all five decline, the token cannot start
        // an expression and an error is thrown.
        ParseResult result;
        if( (result = ExpressionRules.BRACKET_RULE.parse( pos, context )) != null ) {
          return result;
        } else if( (result = ExpressionRules.COLLECTION_RULE.parse( pos, context )) != null ) {
          return result;
        } else if( (result = ExpressionRules.NUMBER_RULE.parse( pos, context )) != null ) {
          return result;
        } else if( (result = ExpressionRules.STRING_RULE.parse( pos, context )) != null ) {
          return result;
        } else if( (result = ExpressionRules.DATE_RULE.parse( pos, context )) != null ) {
          return result;
        }
        throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, t );
      }
    }
  
}
