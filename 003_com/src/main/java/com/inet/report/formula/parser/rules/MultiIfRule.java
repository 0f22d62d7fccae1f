/*
 * Parses an if statement and its elseif chain into one ConditionalFormula. Each pass of the loop
 * reads a condition, "then" and a branch. A line break after "then" selects the multi-line form,
 * parsed by thenBlockRule and closed by "end if"; otherwise the single-line form uses
 * elseBlockRule and needs no closing keyword. A plain if/then/else stays Kind.IF. Once an elseif
 * appears, the result becomes Kind.MULTIIF, with conditions and branches held in two parallel
 * lists and the final else stored as the default formula.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.ConditionalFormula;
import com.inet.report.formula.ConstantFormula;
import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 *   <ifblock> ::= "if" <expression> "then" <else block> ( "else if" <else block>*
 *
 */
public class MultiIfRule extends ParseRule {

  /**
   * {@inheritDoc}
   */
  @Override
  public ParseResult parse( int pos, ParseContext context ) throws FormulaException {
    List<ParserToken> tn = context.getTokens();
    int i = pos;
    ParserToken trueToken;

    // i moves past "if" here, so the first condition is parsed from pos + 1.
    trueToken = tn.get( i++ );
    ConditionalFormula cond = null;
    ArrayList<Formula> paramList = null;
    ArrayList<Formula> paramList2 = null;

    if ( trueToken.getType() == 400 ) { // "if"
      boolean hasElse = false;

      ParseResult resTrue = null;
      ParseResult resElse = null;


      do {
        ParseResult res = ParserRules.expressionRule.parse( i, context );

        if ( res == null ) {
          throw FormulaParserException.create( ErrorCode.BoolExpressionRequired, false, tn.get( i ) );
        }

        i += res.getConsumed();

        if ( tn.get( i++ ).getType() != 401 ) { // "then"
          throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tn.get( i - 1 ), "then" );
        }

        if ( tn.get( i ).getType() == 59 ) { // line break: multi line block
          // skipLinebreaks returns the index after the breaks, and i is set to it before
          // thenBlockRule starts there.
          resTrue = ParserRules.thenBlockRule.parse( i = skipLinebreaks( i, context ), context );
          if ( resTrue == null ) {
            throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tn.get( i ) );
          }
          i += resTrue.getConsumed();
          // One closing token after the block decides what follows, and i is already past it in
          // every case.
          switch( tn.get( i++ ).getType() ) {
          case 402: // "else"
            if ( tn.get( i ).getType() == 59 ) {
              i = skipLinebreaks( i, context );
            }
            // In the multi-line form, an else block must be closed by "end" and "if". hasElse
            // stays false, so the loop ends after this pass.
            hasElse = false;
            resElse = ParserRules.thenBlockRule.parse( i, context );
            if ( resElse == null ) {
              throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tn.get( i ) );
            }
            i += resElse.getConsumed();
            trueToken = tn.get( i++ );
            if ( trueToken.getType() != 404 ) {
              throw FormulaParserException.create( ErrorCode.KeywordRequired, true, trueToken, "end" );
            }
            trueToken = tn.get( i++ );
            if ( trueToken.getType() != 400 ) {
              throw FormulaParserException.create( ErrorCode.KeywordRequired, true, trueToken, "if" );
            }
            break;
          case 403: // "elseif"
            hasElse = true;
            break;
          case 404: // "end"
            // Both "end" and the following "if" are consumed.
            if ( tn.get( i++ ).getType() == 400 ) {
              hasElse = false;
            } else {
              throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tn.get( i - 1 ), "if" );
            }
            break;
          default:
            throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tn.get( i - 1 ), "end if", "else", "elseif" );
          }
        } else {
          resTrue = ParserRules.elseBlockRule.parse( i, context );
          // In the single-line form, a branch that consumes zero tokens counts as missing.
          if ( resTrue == null || resTrue.getConsumed() == 0 ) {
            throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tn.get( i ) );
          }
          i += resTrue.getConsumed();
          switch( tn.get( i ).getType() ) {
          case 402: // "else"
            resElse = ParserRules.elseBlockRule.parse( ++i, context );
            if ( resElse == null || resElse.getConsumed() == 0 ) {
              throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tn.get( i ) );
            }
            i += resElse.getConsumed();
            break;
          case 403: // "elseif"
            hasElse = true;
            i++;
            break;
          // Any other token ends the statement without being consumed and is left for the caller.
          default:
            hasElse = false;
            break;
          }
        }

        // paramList stays null until the first elseif. For example, "if a then b elseif c then d
        // else e" switches to MULTIIF on pass one with conditions [a] and branches [b]. Pass two
        // appends c and d and sets e as the default.
        if ( !hasElse && paramList == null ) {
          cond = new ConditionalFormula( ConditionalFormula.Kind.IF );
          cond.setCondition( res.getFormula() );
          if ( resTrue.getFormula() != null ) {
            cond.setThenFormula( resTrue.getFormula() );
          } else {
            // A branch with a null formula is replaced by ConstantFormula 2400, placed at the last
            // token read.
            cond.setThenFormula( new ConstantFormula( 2400, trueToken.getPosition() ) );
          }
          if ( resElse != null ) {
            cond.setElseFormula( resElse.getFormula() );
          }
        } else { // It is necessary to activate the MULTIIF representation
          // The lists and the MULTIIF formula are created only on the first pass that reaches this
          // branch; later passes append to them.
          if ( cond == null || paramList == null || paramList2 == null ) {
            cond = new ConditionalFormula( ConditionalFormula.Kind.MULTIIF );
            paramList = new ArrayList<>();
            paramList2 = new ArrayList<>();
          }

          paramList.add( res.getFormula() );

          if ( resTrue.getFormula() != null ) {
            paramList2.add( resTrue.getFormula() );
          } else {
            paramList2.add( new ConstantFormula( 2400, trueToken.getPosition() ) );
          }
          if ( resElse != null ) {
            hasElse = false;
            if ( resElse.getFormula() != null ) {
              cond.setDefaultFormula( resElse.getFormula() );
            } else {
              cond.setDefaultFormula( new ConstantFormula( 2400, trueToken.getPosition() ) );
            }
          }
        }
      } while( hasElse );

      // The lists are copied into arrays only for MULTIIF. Index k of the conditions pairs with
      // index k of the then formulas.
      if ( paramList != null && paramList2 != null ) {
        cond.setThenFormulas( paramList2.toArray( new Formula[paramList2.size()] ) );
        cond.setConditions( paramList.toArray( new Formula[paramList.size()] ) );
      }
      // i - 1 is the last consumed token, so the span and the consumed count end at the same
      // token.
      cond.setPosition( new SourceSpan( tn.get( pos ), tn.get( i - 1 ) ) );
      return new ParseResult( i - pos, cond );
    }
    return null;
  }
}
