/*
 * Parses a parenthesized group holding one expression, or several expressions separated by ';' or
 * ':', followed by any number of subscripts. A single expression is returned as its own formula,
 * while several are collected into a CompoundFormula in source order. Subscripts after the closing
 * parenthesis wrap the group in Operations. The first expression's ParseResult is rewritten to
 * span the whole group.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.CompoundFormula;
import com.inet.report.formula.ConstantFormula;
import com.inet.report.formula.Formula;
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

public class ParenthesesRule2 extends ParseRule {
    
    @Override
    public ParseResult parse( int pos, ParseContext context ) throws FormulaException {
      List<ParserToken> tokens = context.getTokens();
      if( tokens.get( pos ).getType() != '(' ) {
        return null;
      }
      int start = pos;
      pos++;
      if( tokens.get( pos ).getType() == ')' ) {
        // "()" consumes exactly two tokens and yields a ConstantFormula with a null value.
        return new ParseResult( 2, new ConstantFormula( null, 2400, tokens.get( pos ).getPosition() ) );
      }
      ParseResult res = ExpressionRules.EXPRESSION.parse( pos, context );
      if( res == null ) {
        throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( pos ) );
      }
      pos += res.getConsumed();
  
      Formula myCF = null;
  
      ParseResult nextExp = res;
      // ++pos steps over the separator. A further separator or ')' right after it is skipped by
      // continue, so "(a;;b)" holds only a and b, and "(a;)" holds only a.
      while( tokens.get( pos ).getType() == ';' || tokens.get( pos ).getType() == ':' ) {
        if( tokens.get( ++pos ).getType() == ')' || tokens.get( pos ).getType() == ';' || tokens.get( pos ).getType() == ':' ) {
          continue;
        }
        nextExp = ExpressionRules.EXPRESSION.parse( pos, context );
        if( nextExp == null ) {
          break;
        }
        // The compound is created only when a second expression appears. The first expression is
        // added at that moment so the source order is kept.
        if( myCF == null ) {
          myCF = new CompoundFormula();
          ((CompoundFormula)myCF).addElement( res.getFormula() );
        }
        ((CompoundFormula)myCF).addElement(nextExp.getFormula() );
        pos += nextExp.getConsumed();
      }
      if( myCF == null ) {
        myCF = res.getFormula();
      }
  
      if( tokens.get( pos ).getType() != ')' ) {
        // The message depends on how the loop ended. If an expression after a separator failed to
        // parse, ")" is reported as expected; otherwise ";" is reported.
        if( nextExp == null ) {
          throw FormulaParserException.create( ErrorCode.TokenMismatch, false, tokens.get( pos ), ")" );
        }
        throw FormulaParserException.create( ErrorCode.TokenMismatch, false, tokens.get( pos ), ";" );
      }
      pos++;
      // handle possible subscript
      ParseResult lastOne = ExpressionRules.SUBSCRIPT.parse( pos, context );
      while( lastOne != null ) {
        ParserToken token = tokens.get( pos );
        myCF = new Operation( 134, lastOne.getFormula(), myCF, token.getPosition() );
        pos += lastOne.getConsumed();
        lastOne = ExpressionRules.SUBSCRIPT.parse( pos, context );
      }
      res.replaceWith( pos - start, myCF );
      // Only a FormulaReference gets its span widened to include the parentheses and subscripts.
      if( myCF != null && myCF instanceof FormulaReference ) {
        ((FormulaReference)myCF).setPosition( new SourceSpan( tokens.get( start ), tokens.get( pos - 1 ) ) );
      }
      return res;
    }
  
}
