/*
 * Parses a For loop written as `for name = start to end [step value] block next [name]` and builds
 * an AstFormulaBody of kind FOR from it. Each keyword token is checked in order. The start value,
 * the end value, the optional step and the body are each parsed by a shared rule, and each
 * sub-result's getValueType is the number of tokens it used, which moves the index forward. Only a
 * first token other than 'for' gives null; after that, any missing part throws a
 * FormulaParserException. The loop variable is resolved once at the head and compared with any
 * name given after 'next'.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.VariableReference;
import com.inet.report.formula.ast.AstFormulaBody;
import com.inet.report.formula.ast.ConstantValue;
import com.inet.report.formula.ast.NamedVariable;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Parser rule for a for loop.
 */
public class ForRule2 extends ParseRule
{
  @Override
  public ParseResult parse( final int currentIndex, final ParseContext context ) throws FormulaException
  {
    List<Token> tokens = context.getTokens();
    int index = currentIndex;
    // The index is post-incremented on each read, so it always points one past the last consumed
    // token.
    Token firstToken = tokens.get( index++ );
    // 'for' keyword
    if( firstToken.getType() != 420 )
    {
      return null;
    }
    Token nameToken = tokens.get( index++ );
    if( nameToken.getType() != 301 )
    {
      throw FormulaParserException.create( ErrorCode.IdentifierRequired, true,
          nameToken );
    }
    ParseResult result = null;
    ParseResult init = null;
    ParseResult test = null;
    ParseResult step = null;
    NamedVariable loopVariable = null;
    NamedVariable loopVariableConflict = null;
    // The variable is resolved here so it can be compared by reference with the variable named
    // after 'next'.
    loopVariable = context.resolveVariable( nameToken, false );

    Token equal = tokens.get( index++ );
    if( equal.getType() != 61 )
    {
      throw FormulaParserException.create( ErrorCode.TokenMismatch, false, equal,
          "=" );
    }
    // The start value uses the sign rule, while the end and step values use the expression rule.
    init = ParseRules.signRule.parse( index, context );
    if( init != null )
    {
      index += init.getValueType();
      Token toToken = tokens.get( index++ );
      if( toToken.getType() != 500 )
      {
        throw FormulaParserException.create( ErrorCode.KeywordRequired, true,
            toToken, "to" );
      }
      test = ParseRules.expressionRule.parse( index, context );
      if( test != null )
      {
        index += test.getValueType();
        // The index is not advanced for this read because 'step' is optional; it moves only when
        // the 421 token matches.
        Token stepToken = tokens.get( index );
        // optional 'step'
        if( stepToken.getType() == 421 )
        {
          index++;
          step = ParseRules.expressionRule.parse( index, context );
          if( step != null )
          {
            index += step.getValueType();
          }
          else
          {
            throw FormulaParserException.create( ErrorCode.ValueRequired, true,
                tokens.get( index ) );
          }
        }

        // Separators between the loop header and the body are skipped before the block rule runs.
        index = skipSeparators( index, context );
        result = ParseRules.blockRule.parse( index, context );
        if( result != null )
        {
          index += result.getValueType();
          // On a mismatch the index is stepped back, so the error points at the token that stands
          // where 'next' was expected.
          Token next = tokens.get( index++ );
          if( next.getType() != 424 )
          {
            throw FormulaParserException.create( ErrorCode.KeywordRequired, true,
                tokens.get( --index ), "next" );
          }

          // The name after 'next' is optional and is consumed only when it is an identifier. It
          // passes if it resolves to the same object as the loop variable. It also passes if both
          // are VariableReference instances that are equal. Any other case throws LoopVarNotEqual.
          nameToken = tokens.get( index );
          if( nameToken.getType() == 301 )
          {
            loopVariableConflict = context.resolveVariable( nameToken, false );
            if( loopVariable != loopVariableConflict )
            {
              if( loopVariable instanceof VariableReference && loopVariableConflict instanceof VariableReference )
              {
                if( !loopVariable.equals( loopVariableConflict ) )
                {
                  throw FormulaParserException.create( ErrorCode.LoopVarNotEqual, false,
                      nameToken, nameToken.getContent() );
                }
              }
              else
              {
                throw FormulaParserException.create( ErrorCode.LoopVarNotEqual, false,
                    nameToken, nameToken.getContent() );
              }
            }
            index++;
          }
        }
        else
        {
          throw FormulaParserException.create( ErrorCode.ExpressionRequired, true,
              stepToken );
        }
      }
      else
      {
        throw FormulaParserException.create( ErrorCode.ValueRequired, true,
            tokens.get( index ) );
      }
    }
    else
    {
      throw FormulaParserException.create( ErrorCode.ValueRequired, true,
          tokens.get( index ) );
    }

    if( result != null )
    {
      // build loop
      Token forToken = tokens.get( currentIndex );
      // The loop node is registered with the profile before its parts are set.
      AstFormulaBody body = new AstFormulaBody( AstFormulaBody.Loop.FOR, forToken.getPosition() );
      context.getProfile().registerLoop( body );
      body.setLoopVariable( loopVariable );
      body.setStart( init.getValue() );
      body.setEnd( test.getValue() );
      // A block whose value is null is replaced by a constant, so the body is never null.
      if( result != null && result.getValue() != null )
      {
        body.setBody( result.getValue() );
      }
      else
      {
        body.setBody( new ConstantValue( 2400, forToken.getPosition() ) );
      }
      body.setLoopVariable( loopVariable );
      if( step != null )
      {
        body.setStep( step.getValue() );
      }
      else
      {
        // Without a step clause, the step is the constant 1.
        body.setStep( new ConstantValue( new Integer( 1 ), 6, forToken.getPosition() ) );
      }

      // The loop covers every token it consumed. With one-token start and end values, s
      // separators, a body of b tokens and a trailing name, that is 6 header tokens plus s + b + 1
      // for 'next' + 1 for the name, for 8 + s + b tokens. The block's result object is reused to
      // carry that count.
      body.setPosition( new FormulaPosition( tokens.get( currentIndex ), tokens.get( index - 1 ) ) );
      result.set( index - currentIndex, body );
    }
    return result;
  }
}
