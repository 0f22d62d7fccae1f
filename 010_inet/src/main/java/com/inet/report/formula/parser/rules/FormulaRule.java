/*
 * Parses a complete formula starting at the given index. When the context has a function name, the
 * formula must start with a function header parsed by the declaration rule and end with 'end'
 * 'function' after the block; the header and the block are then combined into an
 * EvaluableSequence. In every case the token after the parsed content must be the end-of-formula
 * token, or an UnfinishedFormula error is thrown. A null block result is returned as null without
 * these end checks.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaCalendarUtil;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.EvaluableSequence;
import com.inet.report.formula.ast.FunctionSignature;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * This is the top level parser rule for the formula. If the context has a function name, the formula has to be a
 * function declaration closed with "end function".
 */
public class FormulaRule extends ParseRule
{

  /**
   * {@inheritDoc}
   */
  @Override
  public ParseResult parse( final int currentIndex, final ParseContext context ) throws FormulaException
  {
    List<Token> tokens = context.getTokens();
    int index = currentIndex;
    FunctionSignature header = null;
    // Function mode is chosen only by whether the context has a function name.
    boolean functionAllowed = context.getContext().getFunctionName() != null;
    if( functionAllowed )
    {
      if( tokens.get( index ).getType() != 350 )
      {
        throw FormulaParserException.create( ErrorCode.TokenMismatch, false, tokens.get( index ),
            "function" );
      }
      ParseResult headerResult = ParseRules.declarationRule.parse( index, context );
      header = (FunctionSignature)headerResult.getValue();
      // The header length is added to index, while the result's own count below is only the block
      // length. Later token reads are therefore at index + block length.
      index += headerResult.getValueType();
    }
    ParseResult result = ParseRules.blockRule.parse( index, context );

    if( result != null )
    {
      if( header != null && result.getValue() != null )
      {
        // build function
        EvaluableSequence sequence = new EvaluableSequence();
        sequence.addChild( header );
        sequence.addChild( result.getValue() );
        // The sequence keeps the block's token count, so the header tokens stay counted only in
        // index.
        result = new ParseResult( result.getValueType(), sequence );
      }

      if( functionAllowed )
      {
        // The post-increment reads the token at index + block length and then advances, so the
        // next read gets the following token. For example, with index 5 after the header and a
        // 10-token block, 'end' is read at 15, 'function' at 16 and the end-of-formula check at
        // 17.
        Token token = tokens.get( index++ + result.getValueType() );
        if( token.getType() != 404 )
        {
          throw FormulaParserException.create( ErrorCode.TokenMismatch, false, token, "end" );
        }
        token = tokens.get( index++ + result.getValueType() );
        if( token.getType() != 350 )
        {
          throw FormulaParserException.create( ErrorCode.TokenMismatch, false, token, "function" );
        }
      }

      // the whole formula has to be consumed
      Token token = tokens.get( index + result.getValueType() );
      // Any leftover tokens are reported from the first extra token to the last token of the list,
      // wrapped by FormulaCalendarUtil with that range as the position.
      if( token.getType() != 1000 )
      {
        throw FormulaCalendarUtil.wrapFormulaException( FormulaParserException.create( ErrorCode.UnfinishedFormula, true,
            token ), new FormulaPosition( token, tokens.get( tokens.size() - 1 ) ) );
      }
    }

    return result;
  }

}
