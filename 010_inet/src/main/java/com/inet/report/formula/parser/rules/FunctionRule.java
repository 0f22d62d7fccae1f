package com.inet.report.formula.parser.rules;

import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.AssignNode;
import com.inet.report.formula.ast.FunctionSignature;
import com.inet.report.formula.ast.NamedVariable;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 *Parse the Function/Sub/Lambda declaration-part after the 'function' keyword
 */
public class FunctionRule extends ParseRule
{

  private final ParseRule elementRule;

  private final boolean hasName;

  /**
   * @param elementRule the rule to parse each parameter
   * @param hasName whether a name, default values of parameters and a return type are read
   */
  public FunctionRule( ParseRule elementRule, boolean hasName )
  {
    this.elementRule = elementRule;
    this.hasName = hasName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ParseResult parse( final int currentIndex, final ParseContext context ) throws FormulaException
  {
    List<Token> tokens = context.getTokens();
    int index = currentIndex;
    // Returns null if the first token is not the function keyword, so the caller can try other
    // rules.
    Token function = tokens.get( index++ );

    // 'function' keyword
    if( function.getType() != 350 )
    {
      return null;
    }

    // read the name if one is expected; 40 is the left paranthesis
    Token name = tokens.get( index++ );
    // Without hasName, the left parenthesis must follow the keyword directly. With hasName, an
    // identifier may come first and is skipped.
    if( hasName && name.getType() != 40 )
    {
      if( name.getType() == 301 )
      {
        name = tokens.get( index++ );
      }
      else
      {
        throw FormulaParserException.create( ErrorCode.TokenMismatch, false, name, context.getContext()
            .getFunctionName() );
      }
    }
    // Both paths end here, so the token must now be the left parenthesis.
    if( name.getType() != 40 )
    {
      throw FormulaParserException.create( ErrorCode.TokenMismatch, false, name,
          context.getLexer().getTokenName( 40 ) );
    }

    FunctionSignature signature = new FunctionSignature( null );

    // read possible parameters up to the right paranthesis (41)
    boolean hasOptional = false;
    Token parameter = tokens.get( index );
    if( parameter.getType() != 41 )
    {
      // 'optional' keyword
      if( parameter.getType() == 351 )
      {
        hasOptional = true;
        parameter = tokens.get( ++index );
      }
      ParseResult result = elementRule.parse( index, context );
      if( result != null )
      {
        if( hasName )
        {
          // Default values such as "x = 1" are only read for named declarations. If no '='
          // follows, parseAssignment returns the result unchanged.
          result = parseAssignment( result, index + result.getValueType(), context );
        }
        // When a default value was read, the count covers the whole assignment.
        index += result.getValueType();
        signature.addParameter( result.getValue(), hasOptional );
      }
      else
      {
        throw FormulaParserException.create( ErrorCode.ExpressionRequired, true,
            parameter );
      }

      parameter = tokens.get( index );
      // Every parameter after the first must be preceded by a comma. Any other token before ')' is
      // an error.
      while( parameter.getType() != 41 )
      {
        // comma
        if( parameter.getType() == 44 )
        {
          parameter = tokens.get( ++index );
          if( parameter.getType() == 351 )
          {
            hasOptional = true;
            parameter = tokens.get( ++index );
          }
          else
          {
            // A parameter without "optional" after an optional one is rejected.
            if( hasOptional )
            {
              throw FormulaParserException.create( ErrorCode.KeywordRequired, true,
                  parameter, "optional" );
            }
          }

          result = elementRule.parse( index, context );
          if( result != null )
          {
            if( hasName )
            {
              result = parseAssignment( result, index + result.getValueType(), context );
            }
            index += result.getValueType();
            signature.addParameter( result.getValue(), hasOptional );
          }
          else
          {
            throw FormulaParserException.create( ErrorCode.ExpressionRequired, true,
                parameter );
          }
          parameter = tokens.get( index );
        }
        else
        {
          throw FormulaParserException.create( ErrorCode.TokenMismatch, false, parameter,
              context.getLexer().getTokenName( 44 ) );
        }
      }
    }
    // skip the right paran
    index++;

    // read possible return type
    if( hasName )
    {
      Token typeToken = tokens.get( index );
      // The return type is optional. If the marker token follows, it must be followed by one of
      // the seven type tokens, which the context maps to a value type.
      if( typeToken.getType() == 604 )
      {
        typeToken = tokens.get( ++index );

        switch( typeToken.getType() )
        {
          case 610:
          case 611:
          case 612:
          case 613:
          case 614:
          case 615:
          case 616:
            signature.setReturnType( context.mapValueType( typeToken.getType() ) );
            index++;
            break;
          default:
            throw FormulaParserException.create( ErrorCode.TypeDefinitionRequired, true,
                typeToken );
        }
      }
    }

    FormulaPosition position = new FormulaPosition( tokens.get( currentIndex ), tokens.get( index ) );
    signature.setPosition( position );

    // The consumed count includes the function keyword and the closing parenthesis.
    return new ParseResult( index - currentIndex, signature );
  }

  /**
   * Tries to parse an assignment of a parameter to a default value during the definition of an optional parammeter of
   * functions
   *
   * @param result the result of the parsing of the parameter at the left side of the assignment
   * @param index index in the token list for the parsing of the right side of the assignment
   * @param context the current parser context
   * @return <code>result</code> if no assignment is found, otherwise a new result for the whole assignment is returned
   * @throws FormulaException thrown if the right side of the assignment could not parsed completely
   */
  private ParseResult parseAssignment( ParseResult result, int index, ParseContext context ) throws FormulaException
  {
    List<Token> tokens = context.getTokens();
    Token equal = tokens.get( index );
    // '='
    if( equal.getType() == 61 )
    {
      // index now points at the first token of the default value.
      index++;
      ParseResult rightside = ParseRules.expressionRule.parse( index, context );
      if( rightside == null )
      {
        throw FormulaParserException.create( ErrorCode.ValueRequired, true,
            tokens.get( index ) );
      }
      // The position starts at the parameter: index - valueType - 1 steps back over '=' and the
      // parameter. E.g. parameter at 5 with one token, '=' at 6, index 7: 7 - 1 - 1 = 5.
      FormulaPosition position = new FormulaPosition( tokens.get( index - result.getValueType() - 1 ),
          tokens.get( index + rightside.getValueType() ) );
      // The cast requires the element rule to yield a NamedVariable whenever a default value is
      // given.
      AssignNode assignNode = new AssignNode( (NamedVariable)result.getValue(), rightside.getValue(), position );
      // The count covers parameter, '=' and default value, e.g. 1 + 1 + 1 = 3 for "x = 0".
      result = new ParseResult( result.getValueType() + rightside.getValueType() + 1, assignNode );
    }
    return result;
  }
}
