package com.inet.report.formula.highlighter;

import com.inet.report.Engine;
import com.inet.report.PropertiesApplier;
import com.inet.report.formula.FormulaEvaluator2;
import com.inet.report.formula.FormulaStore;
import com.inet.report.formula.FormulaVariables;
import com.inet.report.formula.highlighter.HighlightToken.HighlightType;
import com.inet.report.formula.parser.ParseContext2;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.FunctionResolver;
import com.inet.report.formula.parser.FormulaScanner;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a formula and returns a list of {@link HighlightToken} suitable for highlighting a formula.
 * Incomplete or wrong formulas are still tokenized as far as possible.
 */
public class FormulaHighlighter
{

  /**
   * Resolves names to built-in, user and Java functions; with no engine it is a resolver created
   * without one.
   */
  private FunctionResolver parser;

  /**
   * Null when no engine was given; highlightTokens then turns off the SQL lookup of global and
   * shared variables.
   */
  private FormulaStore context;

  private FormulaHighlighter( Engine engine )
  {
    if( engine != null )
    {
      FormulaEvaluator2 evaluator = PropertiesApplier.getFormulaEvaluator( engine );
      parser = evaluator.getFormulaParser();
      context = evaluator.getFormulaStore();
    }
    else
    {
      // Without an engine, context stays null, so variables can only be found through the
      // FormulaVariables passed in.
      parser = new FunctionResolver( null );
    }
  }

  /**
   * @param engine the engine on which the formula is applied, maybe null
   * @return a new instance to highlight formula
   */
  public static FormulaHighlighter create( Engine engine )
  {
    return new FormulaHighlighter( engine );
  }

  /**
   * Highlight a formula
   *
   * @param formula the formula
   * @param parseState the parse state, entity typen of the context in which should be parsed
   * @param variables the variables defined in the formula so far (depending on row)
   * @param isSql set to true, if the formula is a sql expression
   * @return the list of tokens in the formula in the order of parsing
   */
  public List<HighlightToken> highlight( String formula, int parseState, FormulaVariables variables, boolean isSql )
  {
    return highlightTokens( formula, parseState, null, variables, isSql, "formula" );
  }

  /**
   * Highlight a formula
   *
   * @param formula the formula
   * @param parseState the parse state, entity typen of the context in which should be parsed
   * @param unit in which the formula is parsed or null if no unit is available
   * @param variables the variables defined in the formula so far (depending on row)
   * @param isSql set to true, if the formula is a sql expression
   * @param returnVariableName The return variables name like "formulaFieldName" or "parameterName"
   * @return the list of tokens in the formula in the order of parsing
   */
  private List<HighlightToken> highlightTokens( String formula, int parseState, Object unit, FormulaVariables variables, boolean isSql,
                                               String returnVariableName )
  {
    // The SQL lookups read this.context further down, so isSql is forced to false when no store
    // exists, to avoid a NullPointerException.
    isSql &= context != null;
    List<HighlightToken> result = new ArrayList<HighlightToken>();
    // A new scanner is created on each call, so getScannedTokens after an error returns only
    // tokens from this formula.
    FormulaScanner scanner5 = FormulaScanner.create( parseState, true );

    List<ParseContext2> tokens;
    try
    {
      // A formula that does not parse still gives the tokens scanned before the error, so partial
      // input can still be highlighted.
      tokens = scanner5.scan( formula );
    }
    catch( ParseErrors e )
    {
      // use the tokens scanned up to the error
      tokens = scanner5.getScannedTokens();
    }
    for( ParseContext2 context : tokens )
    {
      // Scanning stops at the first token of type 1000; nothing after it is highlighted.
      if( context.getType() == 1000 )
      {
        break;
      }

      // Tokens of type 59 produce no highlight token when parseState is 1002.
      if( context.getType() == 59 && parseState == 1002 )
      {
        continue;
      }
      HighlightType type = HighlightType.reservedWord;
      int ptype = context.getType();
      // Token types below 255 and the types 708, 710 and 711 are highlighted as operators; 710 is
      // tested twice, which has no further effect.
      if( ptype >= 255 && ptype != 710 && ptype != 711 && ptype != 708 && ptype != 710 )
      {
        if( ptype == 2000 )
        {
          type = HighlightType.comment;
        }
        else if( ptype == 261 )
        {
          // number value:
          type = HighlightType.number;
        }
        else if( ptype == 263 )
        {
          // string value:
          type = HighlightType.string;
        }
        else if( ptype == 264 )
        {
          // date value:
          type = HighlightType.dateTime;
        }
        else if( ptype == 300 )
        {
          // field reference:
          type = HighlightType.fieldReference;
        }
        else if( ptype == 301 )
        {
          // Names are matched in lower case, so the return variable, functions and variables match
          // regardless of case.
          String name = context.getText().toLowerCase();
          // The return variable only takes priority in parse state 1002; in any other state the
          // same name goes through the normal lookup.
          if( parseState == 1002 && name.equals( returnVariableName ) )
          {
            type = HighlightType.returnVariable;
          }
          else
          {
            // Functions are checked before variables, so a variable named like a function is
            // highlighted as the function.
            FunctionResolver.FunctionRef item = parser.findFunction( name );
            if( item != null )
            {
              switch( item.getKind() )
              {
                case buildIn:
                  // Built-in entries with an id of 2000 or more are shown as constants instead of
                  // functions.
                  if( item.getFunctionId() < 2000 )
                  {
                    type = HighlightType.function;
                  }
                  else
                  {
                    type = HighlightType.constant;
                  }
                  break;
                case userFunction:
                  type = HighlightType.userFunction;
                  break;
                case userJavaFunction:
                  type = HighlightType.userJavaFunction;
                  break;
                case userConstant:
                  type = HighlightType.constant;
                  break;
              }
            }
            else if( variables != null && variables.get( name ) != null )
            {
              type = HighlightType.variable;
            }
            else if( isSql && this.context.getGlobalVariables().get( name ) != null )
            {
              type = HighlightType.variable;
            }
            else if( isSql && this.context.getSharedVariables().get( name ) != null )
            {
              type = HighlightType.variable;
            }
            else
            {
              // neither a known function nor a known variable:
              type = HighlightType.unknown;
            }
          }
        }
        else
        {
          type = HighlightType.reservedWord;
        }
      }
      else
      {
        type = HighlightType.operator;
      }
      // Tokens are added in scan order; this order is the one promised by the highlight methods.
      result.add( new HighlightToken( context.getOffset(), context.getLength(), context.getRow(), type ) );
    }
    return result;
  }
}
