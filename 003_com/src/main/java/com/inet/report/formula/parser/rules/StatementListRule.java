/*
 * Parses statements one after another, skipping leading 58 or 59 tokens. It stops when a statement
 * fails to parse or the token after a statement has type 1000. Each statement must be followed by
 * a 58, 59 or 1000 token, and runs of 58/59 between statements are skipped. A ConstantFormula that
 * evaluates to null in the current eval context is dropped. One kept statement is returned as it
 * is; two or more are collected into a CompoundFormula.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.ReportException;
import com.inet.report.formula.CompoundFormula;
import com.inet.report.formula.ConstantFormula;
import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * This rule will allow any statements to be in the main block and will eliminate resulting constants when evaluated
 *
 */
public class StatementListRule extends ParseRule {

  @Override
  public ParseResult parse( int pos, ParseContext context ) throws FormulaException {
    List<ParserToken> tn = context.getTokens();
    int i = pos;
    CompoundFormula cp = null;
    Formula tex = null;

    ParseResult res = null;
    ParserToken trueToken = tn.get( i );

    if ( trueToken.getType() == 59 || trueToken.getType() == 58 ) {
      i = skipLinebreaks( i, context );
    }

    do {
      res = ParserRules.statementRule.parse( i, context );

      if ( res != null ) {
        try {
          // constants that evaluate to null are skipped
          if ( res.getFormula() instanceof ConstantFormula && res.getFormula().eval( context.getEvalContext() ) == null ) {
            i += res.getConsumed();
            trueToken = tn.get( i );
            if ( trueToken.getType() != 58 && trueToken.getType() != 59 && trueToken.getType() != 1000 ) {
              throw FormulaParserException.create( ErrorCode.LinebreakRequired, true, tn.get( i ) );
            }
            if ( trueToken.getType() == 59 || trueToken.getType() == 58 ) {
              i = skipLinebreaks( i, context );
              trueToken = tn.get( i );
            }
            // continue goes straight to the loop condition, so a skipped statement followed by
            // 1000 still ends the loop.
            continue;
          }
        } catch( ReportException e ) {
          throw FormulaParserException.create( e.getMessage(), false, tn.get( i ), e.getErrorCode() ); // wrap the ReportException
        }

        i += res.getConsumed();

        trueToken = tn.get( i );
        // A kept statement follows the same separator rule as a skipped one.
        if ( trueToken.getType() != 58 && trueToken.getType() != 59 && trueToken.getType() != 1000 ) {
          throw FormulaParserException.create( ErrorCode.LinebreakRequired, true, tn.get( i ) );
        }

        if ( trueToken.getType() == 59 || trueToken.getType() == 58 ) {
          i = skipLinebreaks( i, context );
          trueToken = tn.get( i );
        }

        if ( tex == null ) {
          tex = res.getFormula();
        } else {
          // The CompoundFormula is created only when a second statement is kept, so the first
          // statement is added to it at that point.
          if ( cp == null ) {
            cp = new CompoundFormula();
            cp.addElement( tex );
          }
          cp.addElement( res.getFormula() );
        }
      }
    } while( res != null && trueToken.getType() != 1000 );

    if ( cp != null ) {
      cp.setPosition( new SourceSpan( tn.get( pos ), tn.get( i - 1 ) ) );
      return new ParseResult( i - pos, cp );
    }

    // tex is null when no statement was kept, and the result still reports every token consumed,
    // including skipped breaks.
    return new ParseResult( i - pos, tex );
  }
}
