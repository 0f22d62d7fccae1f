/*
 * Lets a user step through formula evaluation by acting as the evaluator's DebugSentinel. enter
 * runs when a formula or user function starts: it decides whether debugging stays enabled and
 * collects variable and field references into the ReferenceTracker. evaluate then runs for each
 * expression node: it records the node's position, decides whether to halt (breakpoint, STEP mode,
 * or LINE mode on a line change) and asks the DebugHook for a command, otherwise it returns
 * tracked values so the hook's overrides take effect. onError and onFunctionCall report exceptions
 * and returned values to the same hook. All of them share the enabled flag, the current function
 * and the last position.
 */
package com.inet.report.formula.debug;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.FormulaEngines;
import com.inet.report.FormulaField;
import com.inet.report.ReportException;
import com.inet.report.formula.Expression;
import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.formula.FormulaEvaluator2;
import com.inet.report.formula.FormulaRuntimeException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.ast.Assignable;
import com.inet.report.formula.ast.ChildNode;
import com.inet.report.formula.ast.ConstantNode;
import com.inet.report.formula.ast.ExpressionList;
import com.inet.report.formula.ast.FormulaAssignment;
import com.inet.report.formula.ast.ParameterList;
import com.inet.report.formula.ast.VariableAssignment;
import com.inet.report.formula.ast.VariableNode;
import com.inet.report.formula.debug.DebugExecution.StepMode;
import com.inet.report.formula.debug.ReferenceTracker.TrackedReference;
import com.inet.report.formula.userfunctions.DefaultUserFunction;
import com.inet.report.formula.userfunctions.DefaultUserFunction.DefaultParameter;
import com.inet.report.formula.userfunctions.UserFunction;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class FormulaDebugger implements DebugSentinel {

  /**
   * Pairs the evaluation state with the engine; a new instance is handed to the hook on every stop
   * and every reported exception.
   */
  private class EvalContext implements DebugExecution {

    private EvaluationContext evalState;

    private Engine            engine;

    public EvalContext( EvaluationContext evalState, Engine engine ) {
      this.evalState = evalState;
      this.engine = engine;
    }

  }

  /**
   * Compares the function by identity and the line by value, so the cache keeps one entry per
   * function and line; a null function (inline formula) hashes to just the position.
   */
  private static class CacheKey {

    private int                    position;

    private FormulaRuntimeException function;

    public CacheKey( FormulaRuntimeException function, int position ) {
      this.function = function;
      this.position = position;
    }

    @Override
    public boolean equals( Object o ) {
      if( o instanceof CacheKey ) {
        return position == ( (CacheKey)o ).position && function == ( (CacheKey)o ).function;
      }
      return false;
    }

    @Override
    public int hashCode() {
      return Objects.hashCode( function ) + position;
    }

  }

  /**
   * Holds the tracked references; they are collected in enter and refreshed whenever a parameter
   * list is reached.
   */
  private ReferenceTracker          handler;

  private Engine                    engine;

  /**
   * Set once in the constructor in the shown code; RUN means no stepping, and evaluate and enter
   * read it.
   */
  private StepMode                  mode         = StepMode.RUN;

  /**
   * Cleared by enter for functions that need no debugging; while false, evaluate returns null and
   * onError does nothing.
   */
  private boolean                   enabled      = true;

  /**
   * Null for an inline formula, which currentName then reports as "inline".
   */
  private FormulaRuntimeException   currentFunction;

  private FormulaEvaluator2         formulaContext;

  private BreakPointProvider        debugSettings;

  private DebugHook                 listener;

  /**
   * Remembers the first node that stopped on each function and line, so later nodes on the same
   * line do not stop again.
   */
  private Map<CacheKey, Expression> valueCache   = new HashMap<>();

  private int                       lastStart;

  private int                       lastEnd;

  /**
   * Starts at -1 so that, in LINE mode, the first node seen counts as being on a new line.
   */
  private int                       lastLine     = -1;

  private Expression                currentNode;

  /**
   * Lets one throwable that propagates through several enclosing nodes be reported only once.
   */
  private Throwable                 lastError;

  /**
   * Creates a new instance.
   * 
   * @param engine the active engine instance
   * @param handler the reference tracker that collects variable and field
   *          references
   * @param debugSettings the current debugging settings
   * @param listener the local debugging interface that interacts with the user
   * @param mode the mode defining the first expression at which the formula
   *          waits for further commands
   */
  public FormulaDebugger( Engine engine, ReferenceTracker handler, BreakPointProvider debugSettings, DebugHook listener, StepMode mode ) {
    this.engine = engine;
    this.debugSettings = debugSettings;
    if( listener == null ) {
      throw new IllegalArgumentException( "Listener parameter must not be null" );
    }
    this.listener = listener;
    this.handler = handler;
    // The evaluator is looked up through the engine passed in.
    this.formulaContext = FormulaEngines.getFormulaEvaluator( engine );
    this.mode = mode;
  }

  /**
   * A non-null result replaces the node's value, NO_RESULT stands for a known null, and null
   * leaves the node to the evaluator.
   */
  @Override
  public Object evaluate( Expression node, SourceLocation loc, int computeID, EvaluationContext state ) {
    if( enabled && loc != null ) {
      currentNode = node;
      // The previous line is kept before it is overwritten, so that LINE mode can detect a line
      // change.
      int lastLine4Step = lastLine;
      lastLine = loc.getLine();
      lastStart = loc.getStart();
      lastEnd = loc.getEnd();
      // The breakpoint check runs first because constants, lists, formula assignments and variable
      // nodes are skipped unless a breakpoint stops on them.
      boolean stopByBreakPoint = shouldStop( currentFunction, lastLine, node );
      if( !stopByBreakPoint && ( node instanceof ConstantNode || node instanceof ExpressionList || node instanceof FormulaAssignment || node instanceof VariableNode ) ) {
        return null;
      }
      // Parameter lists only refresh the references and never stop.
      if( node instanceof ParameterList ) {
        handler.refreshReferences( (ParameterList)node, currentName(), state );
        return null;
      }
      Object stopCmd = null;
      if( stopByBreakPoint || mode == StepMode.STEP || ( mode == StepMode.LINE && lastLine4Step != lastLine ) ) {
        stopCmd = listener.onStepRequest( mode, new EvalContext( state, engine ) );
      }
      // INTERRUPT aborts the evaluation whether or not a stop happened; the exception is
      // unchecked, so it passes through the evaluator.
      if( mode == StepMode.INTERRUPT ) {
        throw new DebugBreakException();
      }
      // A command from the hook becomes the node's value and skips reference tracking.
      if( stopCmd != null ) {
        return stopCmd;
      }
      TrackedReference ref = handler.getReference( node, currentName() );
      if( ref != null ) {
        Object o = ref.resolveValue( state );
        // A stored null becomes NO_RESULT (a known null), UNSET becomes null (evaluate normally),
        // and any other value is returned as is.
        return o == null ? NO_RESULT : ( o == ReferenceTracker.UNSET ? null : o );
      } else if( node instanceof VariableAssignment ) {
        VariableAssignment assign = (VariableAssignment)node;
        Assignable var = assign.getVariable();
        ref = handler.getReference( var, currentName() );
        if( ref != null ) {
          Object val;
          try {
            val = node.eval( state );
          } catch( ReportException ex ) {
            // The error is reported through onError, and null leaves the node to the evaluator.
            onError( node, assign.getLocation(), computeID, state, ex );
            return null;
          }
          switch( assign.getMode() ) {
            case REDIM:
            // REDIM and SUBSCRIPT change dimensions or a single element, so the whole variable
            // value is read back; VALUE stores the evaluated result directly.
            case SUBSCRIPT:
              ref.setValue( var.getValue( state ) );
              break;
            case VALUE:
              ref.assignValue( val, state );
              break;
            default:
              break;
          }
          return val;
        }
      }
      return null;
    }
    return null;
  }

  @Override
  public void onError( Expression node, SourceLocation loc, int computeID, EvaluationContext state, Throwable ex ) {
    if( enabled && lastError != ex && debugSettings.isBreakOnException() ) {
      lastError = ex;
      if( node instanceof ParameterList ) {
        handler.refreshReferences( (ParameterList)node, currentName(), state );
        return;
      }
      currentNode = node;
      lastLine = loc.getLine();
      lastStart = loc.getStart();
      lastEnd = loc.getEnd();
      listener.onException( new EvalContext( state, engine ), ex );
    }
  }

  private boolean shouldStop( FormulaRuntimeException function, int line, Expression node ) {
    if( debugSettings.isBreakPointAt( currentFunction, lastLine ) ) {
      // a list whose first item lies on the same line stops at that item instead
      if( node instanceof ExpressionList ) {
        Expression[] items = ( (ExpressionList)node ).getItems();
        if( items.length > 0 ) {
          Expression item = items[0];
          if( item instanceof ChildNode && ( (ChildNode)item ).getLocation().getLine() == line ) {
            return false;
          }
        }
      }
      if( node instanceof VariableNode ) {
        return false;
      }

      // a line stops only at the first node that stopped on it
      CacheKey key = new CacheKey( function, line );
      Expression last = valueCache.get( key );
      if( last == node ) {
        return true;
      } else if( last == null ) {
        valueCache.put( key, node );
        return true;
      }
    }
    return false;
  }

  /**
   * Debugging is turned off only when the function has no breakpoint, the mode is RUN and
   * break-on-exception is off; otherwise the formula tree is taken from the function, or from the
   * context when it is a FormulaEngine.
   */
  @Override
  public void enter( FormulaRuntimeException function, EvaluationContext context ) {
    if( !debugSettings.hasBreakPoint( function ) ) {
      if( mode == StepMode.RUN ) { // not yet started and no breakpoint
        if( !debugSettings.isBreakOnException() ) {
          enabled = false;
          return;
        }
      }
    }
    enabled = true;
    currentFunction = function;
    Expression expression = null;
    if( function != null ) {
      expression = function.getFormulaTree();
    } else if( context instanceof FormulaEngine ) {
      expression = ( (FormulaEngine)context ).getFormulaTree();
    }
    if( function instanceof DefaultUserFunction ) {
      DefaultUserFunction udf = (DefaultUserFunction)function;
      for( DefaultParameter p : udf.getParameters() ) {
        VariableNode var = context.getLocalVariables().get( p.getName() );
        if( var != null && handler.getReference( var, udf.getName() ) != null ) {
        }
      }
    } else {
      // A failure while collecting references is only logged, and only when error logging is on,
      // so the evaluation still starts.
      try {
        handler.collectReferences( context, currentName(), expression );
      } catch( ReportException e ) {
        if( BaseUtils.isError() ) {
          BaseUtils.error( e );
        }
      }
    }
    // The hook is told about the start in every enabled case, including user functions.
    listener.onFormulaStart( currentFunction );
  }

  /**
   * Used as the scope under which references are stored and looked up.
   */
  private String currentName() {
    return currentFunction != null ? currentFunction.getName() : "inline";
  }

  /**
   * After a call returns, the current function is reset to the context's formula field, and the
   * handler is updated from the called user function or formula; the hook may replace the returned
   * value.
   */
  @Override
  public Object onFunctionCall( Object value, FormulaRuntimeException function, EvaluationContext context ) {
    currentFunction = context.getFormulaField();
    if( function instanceof UserFunction ) {
      handler.updateFromFormula( new FormulaInfo( (UserFunction)function ) );
    } else if( function instanceof FormulaField ) {
      handler.updateFromFormula( new FormulaInfo( (FormulaField)function, context.getContextObject(), context.getCurrentField() ) );
    }
    return listener.onValue( value );
  }

  @Override
  public boolean isDebugging( FormulaRuntimeException f ) {
    // True exactly under the condition for which enter turns debugging off.
    return !debugSettings.hasBreakPoint( f ) && mode == StepMode.RUN && !debugSettings.isBreakOnException();
  }

  @Override
  public boolean supportsStepping() {
    return true;
  }
}
