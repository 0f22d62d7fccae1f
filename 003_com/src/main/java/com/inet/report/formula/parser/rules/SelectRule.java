/*
 * Parses a select statement: a test expression, any number of case branches, and an optional else
 * branch. Each case branch has one or more comma-separated conditions, then ":" and a result
 * expression. Conditions that start with the relational keyword go through RELATIONAL_PREFIX, and
 * all others go through EXPRESSION. The collected branches are flattened into parallel arrays of
 * conditions and results on a SelectFormula, which replaces the test's formula in the returned
 * ParseResult.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.SelectFormula;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles select statements with case branches and an optional else branch.
 */
public class SelectRule extends ParseRule
{

  @Override
  public ParseResult parse( int offset, ParseContext context ) throws FormulaException
  {
    List<ParserToken> tokens = context.getTokens();
    int i = offset;
    if( tokens.get( i ).getType() == 410 )
    {
      i++;
      SelectFormula select = new SelectFormula( SelectFormula.Kind.SELECT );
      // parse: select test
      int count = 0;
      // whens holds one list of conditions per branch, and results holds that branch's result at
      // the same index; both grow only after a branch's ":" result has parsed.
      ArrayList<ArrayList<Formula>> whens = new ArrayList<ArrayList<Formula>>();
      ArrayList<Formula> results = new ArrayList<Formula>();
      boolean hasElse = false;
      ParseResult test = ExpressionRules.EXPRESSION.parse( i, context );
      if( test == null )
      {
        throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( i ) );
      }
      i += test.getTokenCount();

      // parse: case
      ParserToken token = tokens.get( i );
      while( token.getType() == 411 )
      {
        i++;
        ArrayList<Formula> expressions = new ArrayList<Formula>();
        ParseResult expr1;
        // RELATIONAL_PREFIX never returns null once it sees this keyword (it throws instead), so
        // the null check below matters only for the EXPRESSION path.
        if( tokens.get( i ).getType() == 713 )
        {
          expr1 = ExpressionRules.RELATIONAL_PREFIX.parse( i, context );
        }
        else
        {
          expr1 = ExpressionRules.EXPRESSION.parse( i, context );
        }
        if( expr1 == null )
        {
          throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( i ) );
        }
        i += expr1.getTokenCount();
        expressions.add( expr1.getFormula() );
        count++;

        // parse: , expression
        token = tokens.get( i );
        while( token.getType() == 44 )
        {
          i++;
          ParseResult expr2;
          if( tokens.get( i ).getType() == 713 )
          {
            expr2 = ExpressionRules.RELATIONAL_PREFIX.parse( i, context );
          }
          else
          {
            expr2 = ExpressionRules.EXPRESSION.parse( i, context );
          }
          if( expr2 == null )
          {
            // A missing condition after a comma reports BoolExpressionRequired, while a missing
            // first condition reports ExpressionRequired.
            throw FormulaParserException.create( ErrorCode.BoolExpressionRequired, true, tokens.get( i ) );
          }
          i += expr2.getTokenCount();
          expressions.add( expr2.getFormula() );
          count++;

          token = tokens.get( i );
        }

        // parse: : expression
        if( token.getType() == 58 )
        {
          i++;
          ParseResult result = ExpressionRules.EXPRESSION.parse( i, context );
          if( result == null )
          {
            throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( i ) );
          }
          i += result.getTokenCount();
          whens.add( expressions );
          results.add( result.getFormula() );
        }
        else
        {
          // Every case branch must end with ":" and a result; a branch with only conditions throws
          // here.
          throw FormulaParserException.create( ErrorCode.TokenMismatch, false, tokens.get( i ), context.getTokenizer().getTokenName( 58 ) );
        }
        token = tokens.get( i );
      }

      // parse optional else
      if( tokens.get( i ).getType() == 412 )
      {
        i++;
        if( tokens.get( i ).getType() != 58 )
        {
          throw FormulaParserException.create( ErrorCode.TokenMismatch, false, tokens.get( i ), context.getTokenizer().getTokenName( 58 ) );
        }
        i++;
        ParseResult elseResult = ExpressionRules.EXPRESSION.parse( i, context );
        if( elseResult == null )
        {
          throw FormulaParserException.create( ErrorCode.ExpressionRequired, true, tokens.get( i ) );
        }
        i += elseResult.getTokenCount();
        select.setElse( elseResult.getFormula() );
        hasElse = true;
      }

      // An empty select (only the test) is rejected, but an else branch on its own, with no case,
      // is accepted.
      if( whens.size() == 0 && !hasElse )
      {
        // there needs to be at least one case or an else branch
        throw FormulaParserException.create( ErrorCode.KeywordRequired, true, tokens.get( i ), new Object[]{"case"} );
      }
      select.setTest( test.getFormula() );

      // restructure into arrays with individual test cases
      ArrayList<Formula> whenArray = new ArrayList<Formula>( count );
      ArrayList<Formula> resultArray = new ArrayList<Formula>( count );
      // Each condition is paired with its branch's result. Example: "case 1, 2: x case 3: y"
      // yields whens [1, 2, 3] and results [x, x, y].
      for( int j = 0; j < results.size(); j++ )
      {
        Formula result = (Formula)results.get( j );
        ArrayList<Formula> exprs = whens.get( j );
        for( Formula expr : exprs )
        {
          whenArray.add( expr );
          resultArray.add( result );
        }
      }
      select.setWhens( whenArray.toArray( new Formula[whenArray.size()] ) );
      select.setResults( resultArray.toArray( new Formula[resultArray.size()] ) );
      // The span ends at i - 1, the last token consumed by the final case or else expression.
      select.setPosition( new SourceSpan( tokens.get( offset ), tokens.get( i - 1 ) ) );

      // The test's ParseResult is reused; its count becomes the whole statement, from the select
      // keyword through the last consumed token.
      test.attach( i - offset, select );
      return test;
    }
    return null;
  }
}
