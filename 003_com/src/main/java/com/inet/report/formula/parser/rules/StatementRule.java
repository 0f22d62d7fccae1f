/*
 * Parses a complete formula: optional leading ';', an optional label, then expressions separated
 * by ';', ending at the end-of-tokens token. A single unlabelled expression is returned as it is.
 * A label, or more than one expression, produces a CompoundFormula with the label first. Any
 * tokens left over cause an UnfinishedFormula error.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.CompoundFormula;
import com.inet.report.formula.ConstantFormula;
import com.inet.report.formula.FormulaCalendar;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FunctionCall;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.formula.FormulaParserException;

import java.util.List;

public class StatementRule extends ParseRule {

  @Override
  public ParseResult parse( int pos, ParseContext context ) throws FormulaException {
    List<ParserToken> tokens = context.getTokens();
    int start = pos;
    // skip leading ;
    while (tokens.get( pos ).getType() == ';') {
      pos++;
    }
    // When the input holds only separators or nothing, the result reports zero consumed tokens and
    // carries a ConstantFormula with a null value.
    if( tokens.get( pos ).getType() == 1000 ) {
      // no formula, but this is OK for this grammar
      return new ParseResult( 0, new ConstantFormula( null, 2400, tokens.get( pos ).getPosition() ) );
    }
    FunctionCall label = null;
    if( tokens.get( pos ).getType() == 350 ) {
      // label is the prefix of the expression
      ParseResult parseResult = ExpressionRules.LABEL_RULE.parse( pos, context );
      // The label rule's formula is cast to FunctionCall so it can become the compound's first
      // element.
      label = (FunctionCall)parseResult.getFormula();
      pos += parseResult.getConsumed();

    }
    ParseResult parseResult = ExpressionRules.EXPRESSION.parse( pos, context );
    CompoundFormula compound = null;
    if( parseResult != null ) {
      pos += parseResult.getConsumed();
      // Separators may repeat or trail the last expression. If no expression follows a separator,
      // the list ends with pos on that token, and the end check below decides.
      while( tokens.get( pos ).getType() == ';' ) {
        // special handling for optional separators in the language
        pos++;
        if( tokens.get( pos ).getType() == 1000 || tokens.get( pos ).getType() == ';' ) {
          // ; before EOF or ; is allowed
          continue;
        }
        ParseResult nextResult = ExpressionRules.EXPRESSION.parse( pos, context );
        if( nextResult == null ) {
          // no further expression
          break;
        }
        if( compound == null ) {
          compound = new CompoundFormula();
          if( label != null ) {
            compound.addElement( label );
          }
          compound.addElement( parseResult.getFormula() );
        }
        compound.addElement( nextResult.getFormula() );
        pos += nextResult.getConsumed();
      }
      // A label followed by a single expression still needs a compound to hold both.
      if( label != null && compound == null ) {
        compound = new CompoundFormula();
        compound.addElement( label );
        compound.addElement( parseResult.getFormula() );
      }
      parseResult.replaceWith( pos - start, compound != null ? compound : parseResult.getFormula() );
    } else if( label != null ) {
      throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( pos ) );
    }

    // If parsing stopped before the end-of-tokens token, an UnfinishedFormula error is thrown with
    // a span from the first unparsed token to the last token in the list. When no expression
    // parsed, pos never got past a non-end token, so this method only ever returns a non-null
    // result.
    ParserToken next = tokens.get( pos );
    if( next.getType() == 1000 || next.getType() == 1000 ) {
      return parseResult;
    }
    throw FormulaCalendar.attachSpan(
            FormulaParserException.create( ErrorCode.UnfinishedFormula, true, next ),
            new SourceSpan( next, tokens.get( tokens.size() - 1 ) ) );
  }

}
