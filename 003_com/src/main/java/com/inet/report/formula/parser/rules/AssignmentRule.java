/*
 * Parses an assignment statement: an optional keyword token, an identifier target that may carry
 * subscripts, "=", then a value expression. The target comes from ASSIGNMENT_TARGET and the value
 * from ASSIGNMENT_VALUE. The result is an Assignment node that covers every consumed token.
 * Without the keyword, a target that is not followed by "=" is returned as a plain expression, so
 * the rule doubles as an expression parser.
 */
package com.inet.report.formula.parser.rules;

import com.inet.report.formula.Assignment;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParserException;
import com.inet.report.formula.Operation;
import com.inet.report.formula.SourceSpan;
import com.inet.report.formula.Variable;
import com.inet.report.formula.VariableRef;
import com.inet.report.formula.Formula;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParseResult;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;

import java.util.List;

/**
 * Handles assignments of a value to a variable or to an indexed element of an array variable.
 * If the optional leading keyword is present, an assignment is required to follow.
 */
public class AssignmentRule extends ParseRule
{

  @Override
  public ParseResult parse( int offset, ParseContext context ) throws FormulaException
  {
    List<ParserToken> tokens = context.getTokens();
    int i = offset;
    ParserToken token = tokens.get( i );
    boolean hasLocal = false;

    // The keyword is optional, but once it is seen, every later failure throws instead of
    // returning null.
    if( token.getType() == 715 )
    {
      hasLocal = true;
      i++;
      token = tokens.get( i );
    }
    // This check also runs when no keyword is present, so a start that is not an identifier throws
    // rather than letting another rule try the token.
    if( token.getType() != 301 )
    {
      throw FormulaParserException.create( ErrorCode.IdentifierRequired, true, token );
    }

    ParseResult target = ParserRules.ASSIGNMENT_TARGET.parse( i, context );
    if( target == null )
    {
      if( hasLocal )
      {
        throw FormulaParserException.create( ErrorCode.IdentifierRequired, true, token );
      }
      return null;
    }
    i += target.getTokenCount();
    ParserToken opToken = tokens.get( i );
    if( opToken.getType() != 61 )
    {
      if( hasLocal )
      {
        throw FormulaParserException.create( ErrorCode.TokenMismatch, false, opToken, "=" );
      }
      // With no keyword and no "=", the already parsed target is handed back unchanged, together
      // with its token count.
      return target;
    }
    i++;

    Variable variable = null;
    Formula indexes = null;
    Formula formula = target.getFormula();
    if( formula instanceof Operation )
    {
      Operation var = (Operation)formula;
      // subscript operation: array variable with index
      if( var.getOperator() == 134 )
      {
        if( var.getRightOperand() instanceof VariableRef )
        {
          variable = (VariableRef)var.getRightOperand();
          indexes = var.getLeftOperand();
        }
        else
        {
          // A subscript applied to anything other than a variable reference cannot be assigned to,
          // so the error points at the statement's first token.
          throw FormulaParserException.create( ErrorCode.IdentifierRequired, true, tokens.get( offset ) );
        }
      }
    }
    else if( formula instanceof Variable )
    {
      variable = (Variable)formula;
    }

    ParseResult source = ParserRules.ASSIGNMENT_VALUE.parse( i, context );
    if( source == null )
    {
      throw FormulaParserException.create( ErrorCode.ValueRequired, true, tokens.get( i ) );
    }
    i += source.getTokenCount();
    Assignment assignment;
    if( indexes != null )
    {
      // A non-null index picks the element-assignment constructor; otherwise the whole variable is
      // assigned.
      assignment = new Assignment( variable, source.getFormula(), indexes, new SourceSpan( tokens.get( offset ), tokens.get( i ) ) );
    }
    else
    {
      assignment = new Assignment( variable, source.getFormula(), new SourceSpan( tokens.get( offset ), tokens.get( i ) ) );
    }
    assignment.setPosition( new SourceSpan( tokens.get( offset ), tokens.get( i - 1 ) ) );
    // Example for "x[2] = 5" at offset 0: the target spans 4 tokens, so "=" is at 4 and the value
    // starts at 5. One value token moves i to 6, and the count attached is 6 - 0 = 6.
    source.attach( i - offset, assignment );
    return source;
  }
}
