/*
 * Parses a run of statements separated only by 58 tokens. The run ends at the first statement
 * whose next token is neither 58 nor 1000, and that token is left unconsumed for the enclosing
 * rule. A ConstantFormula that evaluates to null in the current eval context is skipped, but it
 * must still be followed by 58 or 1000. One kept statement is returned directly; more are gathered
 * into a CompoundFormula. Unlike the list rule, a 59 token is not treated as a separator here.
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
 *
 *   <block> ::= ...
 *             | <block> <block>
 */
public class StatementSequenceRule extends ParseRule {

  @Override
  public ParseResult parse( int pos, ParseContext context ) throws FormulaException {
    List<ParserToken> tn = context.getTokens();
    int i = pos;
    CompoundFormula cp = null;
    Formula tex = null;

    ParseResult res = null;
    ParserToken trueToken = tn.get( i );

    // Only 58 is skipped before the first statement; any other token is left for statementRule.
    if ( trueToken.getType() == 58 ) {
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
            if ( trueToken.getType() != 58 && trueToken.getType() != 1000 ) {
              throw FormulaParserException.create( ErrorCode.LinebreakRequired, true, tn.get( i ) );
            }
            if ( trueToken.getType() == 58 ) {
              i = skipLinebreaks( i, context );
              trueToken = tn.get( i );
            }
            continue;
          }
        } catch( ReportException e ) {
          // Errors from evaluating the constant are rethrown as parser errors at the current
          // token.
          throw FormulaParserException.create( e.getMessage(), false, tn.get( i ), e.getErrorCode() ); // wrap the ReportException
        }

        i += res.getConsumed();

        trueToken = tn.get( i );
        if ( tex == null ) {
          tex = res.getFormula();
        } else {
          if ( cp == null ) {
            cp = new CompoundFormula();
            cp.addElement( tex );
          }
          cp.addElement( res.getFormula() );
        }

        // A token other than 58 or 1000 ends the sequence early. The span and consumed count stop
        // at the last statement, and the token itself is not consumed.
        if ( trueToken.getType() != 58 && trueToken.getType() != 1000 ) {
          // end of the sequence
          if ( cp != null ) {
            cp.setPosition( new SourceSpan( tn.get( pos ), tn.get( i - 1 ) ) );
            return new ParseResult( i - pos, cp );
          }
          return new ParseResult( i - pos, tex );
        }

        if ( trueToken.getType() == 58 ) {
          i = skipLinebreaks( i, context );
          trueToken = tn.get( i );
        }
      }
    } while( res != null && trueToken.getType() != 1000 );

    // This return is reached only when the loop stops on 1000 or on a statement that fails to
    // parse. No position is set on the CompoundFormula here, unlike the early return above.
    if ( cp != null ) {
      return new ParseResult( i - pos, cp );
    } else {
      return new ParseResult( i - pos, tex );
    }
  }
}
