/*
 * Turns a parsed function name and its argument nodes into a syntax tree node. findReference
 * resolves a name to a FunctionReference, trying the built-in table in SignaturesAndMapping first,
 * then the context's user formula functions, then its Java methods and then its Java fields.
 * createEvaluable switches on that reference's kind to build the node. Built-in indexes below 2000
 * may first be rewritten by createIndexedFunction, whose per-index helpers reorder the arguments
 * and pass them to createGroupCall, which builds either FieldRef-based or operator-token
 * FunctionCall nodes. The static block adds eight names to the shared SignaturesAndMapping table,
 * and only createEvaluable's branch for indexes of 2500 and above interprets them.
 */
package com.inet.report.formula.parser;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;
import com.inet.report.formula.ast.ChildNode;
import com.inet.report.formula.ast.ConstantValue;
import com.inet.report.formula.ast.FieldRef;
import com.inet.report.formula.ast.FunctionCall;
import com.inet.report.formula.ast.RecordPhase;
import com.inet.report.formula.ast.UserFunction2;
import com.inet.report.formula.ast.UserFunctionCall;
import com.inet.report.formula.javafunctions.Signature;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.i18n.ErrorCode;

import java.util.List;
import java.util.Locale;

/**
 * Creates the syntax tree nodes for formula function calls.
 */
public class FunctionParser {

  /**
   * The kind of function;
   */
  public enum FunctionKind { buildIn, userFunction, userJavaFunction, userConstant }

  /**
   * Find and store a function reference.
   */
  public static class FunctionReference {

    /**
     * Fixed by the chosen constructor; createEvaluable switches on it to decide which of the other
     * fields to read.
     */
    private final FunctionKind kind;

    /**
     * Only set by the built-in constructor; for other kinds it stays 0 and createEvaluable does
     * not read it.
     */
    private int index;

    /**
     * Set only for FunctionKind.userFunction; null for every other kind.
     */
    private UserFunction userFunction;

    /**
     * Set only for userJavaFunction and userConstant, from the non-empty list findReference
     * obtained; null otherwise.
     */
    private List<Signature> signatures;

    /**
     * Function reference for a build in function.
     * 
     * @param index the function index (see {@link SignaturesAndMapping#getSymbolForIdentifier(String)})
     */
    public FunctionReference( int index ) {
      this.kind = FunctionKind.buildIn;
      this.index = index;
    }

    /**
     * Function reference for an user formula function.
     * 
     * @param userFunction user formula function instance
     */
    public FunctionReference( UserFunction userFunction ) {
      this.kind = FunctionKind.userFunction;
      this.userFunction = userFunction;
    }

    /**
     * Function reference for an user java function or constant.
     * 
     * @param signatures function signatures.
     * @param constant true, if it is for a constant
     */
    public FunctionReference( List<Signature> signatures, boolean constant ) {
      // Both Java kinds share the signatures field; the flag only decides which kind
      // createEvaluable sees, and both kinds end up in the same UserFunction2 node.
      this.kind = constant ? FunctionKind.userConstant : FunctionKind.userJavaFunction;
      this.signatures = signatures;
    }

    /**
     * @return the kind
     */
    public FunctionKind getKind() {
      return kind;
    }

    /**
     * @return The build in function index (see {@link SignaturesAndMapping#getSymbolForIdentifier(String)}).
     */
    public int getIndex() {
      return index;
    }

    /**
     * @return The user formula function instance.
     */
    public UserFunction getUserFunction() {
      return userFunction;
    }

    /**
     * @return The user function signatures.
     */
    public List<Signature> getSignatures() {
      return signatures;
    }
  }

  /**
   * May be null; with a null context findReference resolves only built-in names, and
   * createEvaluable skips the reference registration for indexes 1333 and 1341.
   */
  private final FormulaContext context;

  static {
    // Runs once when the class is initialised and registers eight extra names in the shared
    // SignaturesAndMapping table, all at 2500 or above, so findReference returns them as built-in
    // references. Each index registered here needs a matching case in the index-2500 branch of
    // createEvaluable; an index added here without one makes createEvaluable return null for it.
    SignaturesAndMapping.addEntry( "makearray", 2500 );
    SignaturesAndMapping.addEntry( "array", 2501 );
    SignaturesAndMapping.addEntry( "beforereadingrecords", 2502 );
    SignaturesAndMapping.addEntry( "whilereadingrecords", 2503 );
    SignaturesAndMapping.addEntry( "whileprintingrecords", 2504 );
    SignaturesAndMapping.addEntry( "evaluateafter", 2505 );
    SignaturesAndMapping.addEntry( "currentfieldvalue", 2506 );
    SignaturesAndMapping.addEntry( "defaultattribute", 2507 );
  }

  /**
   * @param context the parser context
   */
  public FunctionParser( FormulaContext context ) {
    this.context = context;
  }

  /**
   * Find a function reference for the function name.
   * 
   * @param name the function name
   * @return The reference. Gives <code>null</code> when not found.
   */
  public FunctionReference findReference( String name ) {
    // Built-in names are matched case-insensitively with Locale.ROOT, so the result does not
    // depend on the default locale. Because this check comes first, a built-in name wins over any
    // user function, Java method or Java field with the same name.
    int index = SignaturesAndMapping.getSymbolForIdentifier( name.toLowerCase( Locale.ROOT ) );
    if( index >= 0 ) {
      return new FunctionReference( index );
    }
    // User formula functions are looked up with the name as written, not lower-cased; whether that
    // lookup ignores case is up to the context.
    UserFunction userFunction = context != null ? context.getUserFunction( name ) : null;
    if( userFunction != null ) {
      return new FunctionReference( userFunction );
    }
    // find java functions
    if( context != null && context.getJavaFunctions() != null ) {
      // Java methods are tried before Java fields, so a name that is both resolves to the method;
      // a null or empty list counts as not found.
      List<Signature> list = context.getJavaFunctions().getMethods( name );
      if( list != null && list.size() > 0 ) {
        return new FunctionReference( list, false );
      }
    }
    // find java constants
    if( context != null && context.getJavaFunctions() != null ) {
      // Same null and empty checks as for methods, but the resulting reference is flagged as a
      // constant.
      List<Signature> list = context.getJavaFunctions().getFields( name );
      if( list != null && list.size() > 0 ) {
        return new FunctionReference( list, true );
      }
    }
    // Reached when no source knows the name, and always when the context is null and the name is
    // not built-in.
    return null;
  }

  /**
   * Create the function syntax tree node.
   * 
   * @param function the function reference.
   * @param values the parameter.
   * @param token the function name token (needed for the node position).
   * @return The syntax tree node.
   * @throws ReportException if the function call is invalid.
   */
  public Evaluable createEvaluable( FunctionReference function, Evaluable[] values, Token token )
      throws ReportException {
    // Every path in the buildIn case returns or throws, so control never falls through into the
    // userFunction case.
    switch( function.getKind() ) {
      case buildIn:
        int index = function.getIndex();
        // pass the relevant parameter of some functions to the context
        if( context != null ) {
          // For index 1333 the first argument, and for 1341 the second, is handed to
          // context.addReference; a missing or null argument is skipped without an error. This
          // happens before the parameter count check below, so the reference is registered even
          // when the call is rejected afterwards.
          switch( index ) {
            case 1333:
              if( values != null && values.length > 0 && values[0] != null ) {
                context.addReference( values[0] );
              }
              break;
            case 1341:
              if( values != null && values.length > 1 && values[1] != null ) {
                context.addReference( values[1] );
              }
              break;
            default:
              break;
          }
        }
        // Indexes from 2500 on are the names registered in the static block; they are resolved
        // here and never reach the generic FunctionCall path. An index of 2500 or more without a
        // case below yields null.
        if( index >= 2500 ) {
          switch( index ) {
            case 2500:
            case 2501:
              // makearray and array both become a ConstantValue built from the argument nodes
              // themselves.
              return new ConstantValue( values, token.getPosition() );
            case 2502:
              // The three record-phase names map to RecordPhase 0, 1 and 2, in the order
              // beforereadingrecords, whilereadingrecords, whileprintingrecords; any arguments are
              // ignored.
              return new RecordPhase( 0 );
            case 2503:
              return new RecordPhase( 1 );
            case 2504:
              return new RecordPhase( 2 );
            case 2505:
              // evaluateafter accepts exactly one argument, and it must be a FieldRef whose
              // getField2 is a String starting with "@". For example, a single FieldRef on
              // "@total" passes, while zero arguments, two arguments or a FieldRef on "total" all
              // throw.
              if( values != null && values.length == 1 && values[0] instanceof FieldRef
                  && ((FieldRef)values[0]).getField2() instanceof String
                  && ((String)((FieldRef)values[0]).getField2()).startsWith( "@" ) ) {
                ((FieldRef)values[0]).enableNullAsDefault();
                // No wrapper node is created: the argument itself, with null-as-default enabled,
                // takes the place of the whole call in the tree.
                return values[0];
              } else {
                // The error is raised at the function name token, not at the argument.
                throw FormulaParserException.create( ErrorCode.FormulaReferenceRequired, false, token, new Object[0] );
              }
            case 2506:
              // currentfieldvalue and defaultattribute become calls to built-in indexes 1507 and
              // 1508 with a null argument array, so any arguments written after them are not kept.
              return new FunctionCall( 1507, null, token.getPosition() );
            case 2507:
              return new FunctionCall( 1508, null, token.getPosition() );
            default:
              break;
          }
          // Reached only for an index of 2500 or more that has no case above.
          return null;
        }
        // A null values array, as opposed to an empty one, selects the second branch; an empty
        // array still takes this first branch.
        if( values != null ) {
          if( index < 2000 ) {

            // Some indexes are rewritten into group-style nodes. createIndexedFunction returns
            // null when the index is not one of them or the argument count has no matching helper,
            // and the generic call below is built instead.
            Evaluable result = createIndexedFunction( index, values, token.getPosition() );
            if( result != null ) {
              return result;
            }

            // Checked only after the rewrite attempt, so for a rewritten index any argument count
            // without a helper is judged here, at the token position; if the check passes, the
            // plain FunctionCall keeps the arguments unchanged.
            SignaturesAndMapping.checkParameterCount( index, values.length, token );

            return new FunctionCall( index, values, token.getPosition() );
          }
          // Indexes from 2000 up to 2499 are constants; giving one any argument array, even an
          // empty one, is rejected with the token text in the message.
          throw FormulaParserException.create( ErrorCode.ConstantWithParams, false, token,
                                               new Object[]{ token.getContent() } );
        } else {
          // With no argument array, a function still has its count checked against zero and
          // receives an empty array rather than null, while a constant index becomes a
          // ConstantValue built from the index.
          if( index < 2000 ) {
            SignaturesAndMapping.checkParameterCount( index, 0, token );
            return new FunctionCall( index, new Evaluable[0], token.getPosition() );
          }
          return new ConstantValue( index, token.getPosition() );
        }
      case userFunction:
        // Arguments are passed on as they are and may be null; no count check is done in this
        // method for user formula functions.
        return new UserFunctionCall( function.getUserFunction(), values, token.getPosition() );
      case userJavaFunction:
      case userConstant:
        // Both Java kinds build the same UserFunction2 node; a null signature list falls out of
        // the switch to the final null.
        List<Signature> signatures = function.getSignatures();
        if( signatures != null ) {
          return new UserFunction2( signatures, values, token.getPosition() );
        }
    }
    // Reached only for the Java kinds when their signature list is null.
    return null;
  }

  /**
   * Maps a built-in index and its argument count to a specialised node builder. The outer switch
   * picks the helper family and the inner switch picks the overload for the count. Every count
   * that is not listed, including zero, breaks out and returns null, so createEvaluable falls back
   * to checkParameterCount and a plain FunctionCall. For example, index 1024 with three arguments
   * calls createOp2(a, b, c), while index 1030 with one argument returns null.
   */
  private static Evaluable createIndexedFunction( int index, Evaluable[] parameterEvaluable, FormulaPosition position )
      throws ReportException {
    switch( index ) {
      case 1020:
        switch( parameterEvaluable.length ) {
          case 1:
            return createOp0( parameterEvaluable[0], position );
          case 2:
            return createOp0( parameterEvaluable[0], parameterEvaluable[1], position );
          case 3:
            return createOp0( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2], position );
        }
        break;

      // Index 1021 is the only group-style index whose call is written inline, with operator token
      // 1; it uses the same argument layout as createOp0.
      case 1021:
        switch( parameterEvaluable.length ) {
          case 1:
            return createGroupCall( 1, parameterEvaluable[0], null, null,
                                    new ConstantValue( Integer.valueOf( 0 ), 6, position ), null,
                                    position );
          case 2:
            return createGroupCall( 1, parameterEvaluable[0], null, parameterEvaluable[1],
                                    new ConstantValue( Integer.valueOf( 0 ), 6, position ), null,
                                    position );
          case 3:
            return createGroupCall( 1, parameterEvaluable[0], null, parameterEvaluable[1],
                                    new ConstantValue( Integer.valueOf( 0 ), 6, position ),
                                    parameterEvaluable[2], position );
        }
        break;

      case 1022:
        switch( parameterEvaluable.length ) {
          case 1:
            return createOp3( parameterEvaluable[0], position );
          case 2:
            return createOp3( parameterEvaluable[0], parameterEvaluable[1], position );
          case 3:
            return createOp3( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2], position );
        }
        break;

      case 1023:
        switch( parameterEvaluable.length ) {
          case 1:
            return createOp8( parameterEvaluable[0], position );
          case 2:
            return createOp8( parameterEvaluable[0], parameterEvaluable[1], position );
          case 3:
            return createOp8( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2], position );
        }
        break;

      case 1024:
        switch( parameterEvaluable.length ) {
          case 1:
            return createOp2( parameterEvaluable[0], position );
          case 2:
            return createOp2( parameterEvaluable[0], parameterEvaluable[1], position );
          case 3:
            return createOp2( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2], position );
        }
        break;

      case 1025:
        switch( parameterEvaluable.length ) {
          case 1:
            return createOp7( parameterEvaluable[0], position );
          case 2:
            return createOp7( parameterEvaluable[0], parameterEvaluable[1], position );
          case 3:
            return createOp7( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2], position );
        }
        break;

      case 1026:
        switch( parameterEvaluable.length ) {
          case 1:
            return createOp4( parameterEvaluable[0], position );
          case 2:
            return createOp4( parameterEvaluable[0], parameterEvaluable[1], position );
          case 3:
            return createOp4( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2], position );
        }
        break;

      case 1027:
        switch( parameterEvaluable.length ) {
          case 1:
            return createOp5( parameterEvaluable[0], position );
          case 2:
            return createOp5( parameterEvaluable[0], parameterEvaluable[1], position );
          case 3:
            return createOp5( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2], position );
        }
        break;

      case 1028:
        switch( parameterEvaluable.length ) {
          case 1:
            return createOp6( parameterEvaluable[0], position );
          case 2:
            return createOp6( parameterEvaluable[0], parameterEvaluable[1], position );
          case 3:
            return createOp6( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2], position );
        }
        break;

      case 1029:
        switch( parameterEvaluable.length ) {
          case 1:
            return createOp9( parameterEvaluable[0], position );
          case 2:
            return createOp9( parameterEvaluable[0], parameterEvaluable[1], position );
          case 3:
            return createOp9( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2], position );
        }
        break;

      // Indexes 1030 and 1031 need at least two arguments, because their second argument becomes
      // createGroupCall's param1 rather than an nth value.
      case 1030:
        switch( parameterEvaluable.length ) {
          case 2:
            return createOp10( parameterEvaluable[0], parameterEvaluable[1], position );
          case 3:
            return createOp10( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2], position );
        }
        break;

      case 1031:
        switch( parameterEvaluable.length ) {
          case 2:
            return createOp11( parameterEvaluable[0], parameterEvaluable[1], position );
          case 3:
            return createOp11( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2], position );
        }
        break;

      // The two-argument form fills the missing third argument with null and reuses the
      // three-argument overload, which passes no constant and no condition.
      case 1032:
        switch( parameterEvaluable.length ) {
          case 2:
            return createOp12( parameterEvaluable[0], parameterEvaluable[1], null, position );
          case 3:
            return createOp12( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2], position );
          case 4:
            return createOp12( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2],
                               parameterEvaluable[3], position );
        }
        break;

      case 1033:
        switch( parameterEvaluable.length ) {
          case 1:
            return createOp13( parameterEvaluable[0], position );
          case 2:
            return createOp13( parameterEvaluable[0], parameterEvaluable[1], position );
          case 3:
            return createOp13( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2], position );
        }
        break;

      // For 1034, 1035, 1036 and 1038 the first argument moves into createGroupCall's param3 slot
      // and the second becomes the function; see createOp14 and createOp18.
      case 1034:
        switch( parameterEvaluable.length ) {
          case 2:
            return createOp14( parameterEvaluable[0], parameterEvaluable[1], position );
          case 3:
            return createOp14( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2], position );
        }
        break;

      case 1035:
        switch( parameterEvaluable.length ) {
          case 2:
            return createOp15( parameterEvaluable[0], parameterEvaluable[1], position );
          case 3:
            return createOp15( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2], position );
          case 4:
            return createOp15( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2],
                               parameterEvaluable[3], position );
        }
        break;

      case 1036:
        switch( parameterEvaluable.length ) {
          case 2:
            return createOp16( parameterEvaluable[0], parameterEvaluable[1], position );
          case 3:
            return createOp16( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2], position );
          case 4:
            return createOp16( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2],
                               parameterEvaluable[3], position );
        }
        break;

      case 1037:
        switch( parameterEvaluable.length ) {
          case 1:
            return createOp17( parameterEvaluable[0], position );
          case 2:
            return createOp17( parameterEvaluable[0], parameterEvaluable[1], position );
          case 3:
            return createOp17( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2], position );
        }
        break;

      case 1038:
        switch( parameterEvaluable.length ) {
          case 2:
            return createOp18( parameterEvaluable[0], parameterEvaluable[1], position );
          case 3:
            return createOp18( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2], position );
          case 4:
            return createOp18( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2],
                               parameterEvaluable[3], position );
        }
        break;

      // Six indexes share createAggregate, which receives the index itself and maps it to an
      // operator token; they accept exactly two arguments.
      case 1039:
      case 1040:
      case 1041:
      case 1042:
      case 1043:
      case 1044:
        switch( parameterEvaluable.length ) {
          case 2:
            return createAggregate( index, parameterEvaluable[0], parameterEvaluable[1], position );
        }
        break;

      // Index 1092 is not a group call: missing trailing arguments are filled with default
      // constants, and the result is again a FunctionCall on 1092 with four arguments.
      case 1092:
        switch( parameterEvaluable.length ) {
          case 2:
            return createOp1092( parameterEvaluable[0], parameterEvaluable[1], position );
          case 3:
            return createOp1092( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2], position );
          case 4:
            return createOp1092( parameterEvaluable[0], parameterEvaluable[1], parameterEvaluable[2],
                                 parameterEvaluable[3], position );
        }
        break;

      // Index 1171 accepts exactly one argument.
      case 1171:
        switch( parameterEvaluable.length ) {
          case 1:
            return createOp19( parameterEvaluable[0], position );
        }
        break;
    }

    // A null here is not an error; createEvaluable treats it as no rewrite.
    return null; // no luck
  }

  /**
   * The one-argument overloads in these families delegate with a null second argument, so they
   * share one code path with the two-argument form.
   */
  private static Evaluable createOp4( Evaluable p1, FormulaPosition position ) throws ReportException {
    return createOp4( p1, null, position );
  }

  /**
   * Shared layout of the single-field helpers (tokens 0 to 9, 13 and 17). The first argument is
   * the function and the second is passed as param2, the nth or group value. param3 is the
   * constant 0 built with 6, and no condition is given. Trace: createOp4(f, g) gives
   * createGroupCall(4, f, null, g, 0, null).
   */
  private static Evaluable createOp4( Evaluable p1, Evaluable p2, FormulaPosition position ) throws ReportException {
    return createGroupCall( 4, p1, null, p2,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), null, position );
  }

  /**
   * The three-argument form differs only in passing the third argument as param4, which
   * createGroupCall requires to be a ConstantValue and parses as a group condition.
   */
  private static Evaluable createOp4( Evaluable p1, Evaluable p2, Evaluable p3, FormulaPosition position )
      throws ReportException {
    return createGroupCall( 4, p1, null, p2,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), p3, position );
  }

  private static Evaluable createOp5( Evaluable p1, FormulaPosition position ) throws ReportException {
    return createOp5( p1, null, position );
  }

  private static Evaluable createOp5( Evaluable p1, Evaluable p2, FormulaPosition position ) throws ReportException {
    return createGroupCall( 5, p1, null, p2,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), null, position );
  }

  private static Evaluable createOp5( Evaluable p1, Evaluable p2, Evaluable p3, FormulaPosition position )
      throws ReportException {
    return createGroupCall( 5, p1, null, p2,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), p3, position );
  }

  private static Evaluable createOp13( Evaluable p1, FormulaPosition position ) throws ReportException {
    return createOp13( p1, null, position );
  }

  private static Evaluable createOp13( Evaluable p1, Evaluable p2, FormulaPosition position ) throws ReportException {
    return createGroupCall( 13, p1, null, p2,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), null, position );
  }

  private static Evaluable createOp13( Evaluable p1, Evaluable p2, Evaluable p3, FormulaPosition position )
      throws ReportException {
    return createGroupCall( 13, p1, null, p2,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), p3, position );
  }

  private static Evaluable createOp17( Evaluable p1, FormulaPosition position ) throws ReportException {
    return createOp17( p1, null, position );
  }

  private static Evaluable createOp17( Evaluable p1, Evaluable p2, FormulaPosition position ) throws ReportException {
    return createGroupCall( 17, p1, null, p2,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), null, position );
  }

  private static Evaluable createOp17( Evaluable p1, Evaluable p2, Evaluable p3, FormulaPosition position )
      throws ReportException {
    return createGroupCall( 17, p1, null, p2,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), p3, position );
  }

  private static Evaluable createOp18( Evaluable p1, Evaluable p2, FormulaPosition position ) throws ReportException {
    return createOp18( p1, p2, null, position );
  }

  /**
   * The arguments are rotated: the first formula argument becomes param3, the second becomes the
   * function and the third becomes param2. Trace: createOp18(a, b, c) gives createGroupCall(18, b,
   * null, c, a, null), and the two-argument form gives createGroupCall(18, b, null, null, a,
   * null).
   */
  private static Evaluable createOp18( Evaluable p1, Evaluable p2, Evaluable p3, FormulaPosition position )
      throws ReportException {
    return createGroupCall( 18, p2, null, p3, p1, null, position );
  }

  private static Evaluable createOp18( Evaluable p1, Evaluable p2, Evaluable p3, Evaluable p4, FormulaPosition position )
      throws ReportException {
    // The fourth argument becomes the condition, so it must be a ConstantValue naming a known
    // group condition.
    return createGroupCall( 18, p2, null, p3, p1, p4, position );
  }

  private static Evaluable createOp15( Evaluable p1, Evaluable p2, FormulaPosition position ) throws ReportException {
    return createOp15( p1, p2, null, position );
  }

  private static Evaluable createOp15( Evaluable p1, Evaluable p2, Evaluable p3, FormulaPosition position )
      throws ReportException {
    // Same rotated layout as createOp18, with token 15.
    return createGroupCall( 15, p2, null, p3, p1, null, position );
  }

  private static Evaluable createOp15( Evaluable p1, Evaluable p2, Evaluable p3, Evaluable p4, FormulaPosition position )
      throws ReportException {
    return createGroupCall( 15, p2, null, p3, p1, p4, position );
  }

  private static Evaluable createOp16( Evaluable p1, Evaluable p2, FormulaPosition position ) throws ReportException {
    return createOp16( p1, p2, null, position );
  }

  private static Evaluable createOp16( Evaluable p1, Evaluable p2, Evaluable p3, FormulaPosition position )
      throws ReportException {
    // Same rotated layout, with token 16.
    return createGroupCall( 16, p2, null, p3, p1, null, position );
  }

  private static Evaluable createOp16( Evaluable p1, Evaluable p2, Evaluable p3, Evaluable p4, FormulaPosition position )
      throws ReportException {
    return createGroupCall( 16, p2, null, p3, p1, p4, position );
  }

  private static Evaluable createOp8( Evaluable p1, FormulaPosition position ) throws ReportException {
    return createOp8( p1, null, position );
  }

  private static Evaluable createOp8( Evaluable p1, Evaluable p2, FormulaPosition position ) throws ReportException {
    return createGroupCall( 8, p1, null, p2,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), null, position );
  }

  private static Evaluable createOp8( Evaluable p1, Evaluable p2, Evaluable p3, FormulaPosition position )
      throws ReportException {
    return createGroupCall( 8, p1, null, p2,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), p3, position );
  }

  private static Evaluable createOp7( Evaluable p1, FormulaPosition position ) throws ReportException {
    return createOp7( p1, null, position );
  }

  private static Evaluable createOp7( Evaluable p1, Evaluable p2, FormulaPosition position ) throws ReportException {
    return createGroupCall( 7, p1, null, p2,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), null, position );
  }

  private static Evaluable createOp7( Evaluable p1, Evaluable p2, Evaluable p3, FormulaPosition position )
      throws ReportException {
    return createGroupCall( 7, p1, null, p2,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), p3, position );
  }

  private static Evaluable createOp3( Evaluable p1, FormulaPosition position ) throws ReportException {
    return createOp3( p1, null, position );
  }

  private static Evaluable createOp3( Evaluable p1, Evaluable p2, FormulaPosition position ) throws ReportException {
    return createGroupCall( 3, p1, null, p2,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), null, position );
  }

  private static Evaluable createOp3( Evaluable p1, Evaluable p2, Evaluable p3, FormulaPosition position )
      throws ReportException {
    return createGroupCall( 3, p1, null, p2,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), p3, position );
  }

  private static Evaluable createOp0( Evaluable p1, FormulaPosition position ) throws ReportException {
    return createOp0( p1, null, position );
  }

  private static Evaluable createOp0( Evaluable p1, Evaluable p2, FormulaPosition position ) throws ReportException {
    return createGroupCall( 0, p1, null, p2,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), null, position );
  }

  private static Evaluable createOp0( Evaluable p1, Evaluable p2, Evaluable p3, FormulaPosition position )
      throws ReportException {
    return createGroupCall( 0, p1, null, p2,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), p3, position );
  }

  /**
   * Single-argument only: no nth value and no condition, but the usual constant 0 as param3.
   */
  private static Evaluable createOp19( Evaluable p1, FormulaPosition position ) throws ReportException {
    return createGroupCall( 19, p1, null, null,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), null, position );
  }

  /**
   * As in createOp18, the first argument becomes param3 and the second becomes the function, but a
   * third argument becomes param2 and there is never a condition.
   */
  private static Evaluable createOp14( Evaluable p1, Evaluable p2, FormulaPosition position ) throws ReportException {
    return createGroupCall( 14, p2, null, null, p1, null, position );
  }

  private static Evaluable createOp14( Evaluable p1, Evaluable p2, Evaluable p3, FormulaPosition position )
      throws ReportException {
    return createGroupCall( 14, p2, null, p3, p1, null, position );
  }

  private static Evaluable createOp6( Evaluable p1, FormulaPosition position ) throws ReportException {
    return createOp6( p1, null, position );
  }

  private static Evaluable createOp2( Evaluable p1, FormulaPosition position ) throws ReportException {
    return createOp2( p1, null, position );
  }

  private static Evaluable createOp2( Evaluable p1, Evaluable p2, FormulaPosition position ) throws ReportException {
    return createGroupCall( 2, p1, null, p2,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), null, position );
  }

  private static Evaluable createOp2( Evaluable p1, Evaluable p2, Evaluable p3, FormulaPosition position )
      throws ReportException {
    return createGroupCall( 2, p1, null, p2,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), p3, position );
  }

  /**
   * Token 12 uses the second argument as param1, which makes createGroupCall take its section path
   * when the first two arguments are both FieldRef nodes; the fourth argument is the condition.
   */
  private static Evaluable createOp12( Evaluable p1, Evaluable p2, Evaluable p3, Evaluable p4, FormulaPosition position )
      throws ReportException {
    return createGroupCall( 12, p1, p2, p3,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), p4, position );
  }

  private static Evaluable createOp12( Evaluable p1, Evaluable p2, Evaluable p3, FormulaPosition position )
      throws ReportException {
    // Without a fourth argument, neither the constant 0 nor a condition is passed.
    return createGroupCall( 12, p1, p2, p3, null, null, position );
  }

  /**
   * Tokens 11 and 10 also use the second argument as param1 and the optional third as param2, with
   * no constant and no condition.
   */
  private static Evaluable createOp11( Evaluable p1, Evaluable p2, FormulaPosition position ) throws ReportException {
    return createGroupCall( 11, p1, p2, null, null, null, position );
  }

  private static Evaluable createOp11( Evaluable p1, Evaluable p2, Evaluable p3, FormulaPosition position )
      throws ReportException {
    return createGroupCall( 11, p1, p2, p3, null, null, position );
  }

  private static Evaluable createOp10( Evaluable p1, Evaluable p2, FormulaPosition position ) throws ReportException {
    return createGroupCall( 10, p1, p2, null, null, null, position );
  }

  private static Evaluable createOp10( Evaluable p1, Evaluable p2, Evaluable p3, FormulaPosition position )
      throws ReportException {
    return createGroupCall( 10, p1, p2, p3, null, null, position );
  }

  private static Evaluable createOp6( Evaluable p1, Evaluable p2, FormulaPosition position ) throws ReportException {
    return createGroupCall( 6, p1, null, p2,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), null, position );
  }

  private static Evaluable createOp6( Evaluable p1, Evaluable p2, Evaluable p3, FormulaPosition position )
      throws ReportException {
    return createGroupCall( 6, p1, null, p2,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), p3, position );
  }

  private static Evaluable createOp9( Evaluable p1, FormulaPosition position ) throws ReportException {
    return createOp9( p1, null, position );
  }

  private static Evaluable createOp9( Evaluable p1, Evaluable p2, FormulaPosition position ) throws ReportException {
    return createGroupCall( 9, p1, null, p2,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), null, position );
  }

  private static Evaluable createOp9( Evaluable p1, Evaluable p2, Evaluable p3, FormulaPosition position )
      throws ReportException {
    return createGroupCall( 9, p1, null, p2,
                            new ConstantValue( Integer.valueOf( 0 ), 6, position ), p3, position );
  }

  /**
   * Two-argument form: the third argument defaults to the constant true and the fourth to the
   * constant 0, both built with -1 instead of the 6 used by the group helpers.
   */
  private static Evaluable createOp1092( Evaluable p1, Evaluable p2, FormulaPosition position ) throws ReportException {
    return createOp1092( p1, p2, new ConstantValue( Boolean.valueOf( true ), -1, position ),
                         new ConstantValue( Integer.valueOf( 0 ), -1, position ), position );
  }

  private static Evaluable createOp1092( Evaluable p1, Evaluable p2, Evaluable p3, FormulaPosition position )
      throws ReportException {
    // The three-argument form fills in only the fourth argument, again with the constant 0.
    return createOp1092( p1, p2, p3, new ConstantValue( Integer.valueOf( 0 ), -1, position ), position );
  }

  private static Evaluable createOp1092( Evaluable p1, Evaluable p2, Evaluable p3, Evaluable p4, FormulaPosition position )
      throws ReportException {
    return new FunctionCall( 1092, new Evaluable[]{ p1, p2, p3, p4 }, position );
  }

  /**
   * Builds the node for a group-style call, with three possible outcomes. A named field gives a
   * FunctionCall on index 1020 wrapping a new FieldRef that carries name, section, nth, operator
   * token and condition. Otherwise an opToken-keyed FunctionCall is built on function and param3,
   * or on function, param1 and the constant 0 when param1 is given. Errors are raised for a
   * non-constant or unknown condition and for an nth value where no field is named.
   */
  private static Evaluable createGroupCall( int opToken, Evaluable function, Evaluable param1, Evaluable param2,
                                            Evaluable param3, Evaluable param4, FormulaPosition position )
      throws ReportException {
    // check function
    if( function == null ) {
      // A null function makes the whole rewrite return null, so createIndexedFunction and
      // createAggregate report no match instead of failing.
      return null;
    }
    int condition = -1;
    // The condition is parsed before anything else, so an invalid condition is reported on every
    // path; -1 is kept when param4 is null.
    if( param4 != null ) {
      if( !(param4 instanceof ConstantValue) ) {
        throw ReportExceptionFactory.createReportException( ErrorCode.UnknownGroupCondition, param4.toString() );
      }
      condition = parseGroupCondition( (ConstantValue)param4 );
    }
    // No section given: either the field-name path or the plain operator path is taken.
    if( param1 == null ) {
      // is the function a field?
      if( function instanceof FieldRef ) {
        String name = ((FieldRef)function).getField2().toString();
        // A field name starting with "?" skips the FieldRef wrapping and the nth value; it becomes
        // an opToken call on the field and param3, as a non-field function would.
        if( name.startsWith( "?" ) ) {
          return new FunctionCall( new Evaluable[]{ function, param3 }, position, opToken );
        }
        // The nth value is the referenced field's own name when param2 is a FieldRef, otherwise
        // param2's string form; it is null when param2 is absent.
        String nth = null;
        if( param2 != null ) {
          if( param2 instanceof FieldRef ) {
            nth = ((FieldRef)param2).getField2().toString();
          } else {
            nth = param2.toString();
          }
        }
        // Trace: createOp0(f, g), with f a FieldRef on "x", reaches here with opToken 0, no
        // section and the constant 0 as param3. It gives FunctionCall(1020, [FieldRef("x", null,
        // nth of g, 0, position, constant 0, -1)]). The FieldRef takes the function's own position
        // when that node is a ChildNode.
        return new FunctionCall( 1020, new Evaluable[]{
            new FieldRef( name, null, nth, opToken, function instanceof ChildNode ? ((ChildNode)function).getPosition()
                                                                                  : position, param3, condition )},
            position );
      }
      // check others
      if( param2 != null ) {
        // Without a field there is nothing to attach an nth or group name to, so any param2 is
        // rejected, at param2's own position when it has one.
        throw FormulaException.create( ErrorCode.GroupNameOrNthNotAllowedHere, param2 instanceof ChildNode
                                                                                                           ? ((ChildNode)param2).getPosition()
                                                                                                           : position );
      }
      // The opToken goes last in this FunctionCall constructor, unlike the index-first form used
      // for 1020.
      return new FunctionCall( new Evaluable[]{ function, param3 }, position, opToken );
    }
    // section and nth
    if( function instanceof FieldRef && param1 instanceof FieldRef ) {
      // section and data field
      String name = ((FieldRef)function).getField2().toString();
      // Reached only when both the function and param1 are FieldRef nodes: the field name comes
      // from the function's field and the section name from param1's field.
      String section = ((FieldRef)param1).getField2().toString();
      String nth = null;
      if( param2 != null ) {
        if( param2 instanceof FieldRef ) {
          nth = ((FieldRef)param2).getField2().toString();
        } else {
          nth = param2.toString();
        }
      }
      // Unlike the no-section path, this FieldRef receives null instead of param3 and uses the
      // outer call's position.
      return new FunctionCall( 1020,
                               new Evaluable[]{ new FieldRef( name, section, nth, opToken, position, null,
                                                              condition ) }, position );
    }
    // Same nth rejection as above when either node is not a field.
    if( param2 != null ) {
      throw FormulaException.create( ErrorCode.GroupNameOrNthNotAllowedHere, param2 instanceof ChildNode
                                                                                                         ? ((ChildNode)param2).getPosition()
                                                                                                         : position );
    }
    // With a section that is not a field, the constant 0 takes the third slot, and neither param3
    // nor the parsed condition is put into the node.
    return new FunctionCall( new Evaluable[]{ function, param1,
                                              new ConstantValue( Integer.valueOf( 0 ), 6, position ) },
                             position, opToken );
  }

  /**
   * Turns one of six two-argument functions into a FunctionCall on the same index that holds two
   * group calls; the calls differ only in whether the second argument is passed as the nth or
   * group value.
   */
  private static Evaluable createAggregate( int id, Evaluable param1, Evaluable param2, FormulaPosition position )
      throws ReportException {
    // Operator token per index: 1039 to 0, 1040 to 1, 1041 to 4, 1042 to 5, 1043 to 6, 1044 to 9.
    // Only those six indexes are passed in from createIndexedFunction, so the initial 0 is only a
    // default.
    int opCode = 0;
    switch( id ) {
      case 1039:
        opCode = 0;
        break;
      case 1040:
        opCode = 1;
        break;
      case 1041:
        opCode = 4;
        break;
      case 1042:
        opCode = 5;
        break;
      case 1043:
        opCode = 6;
        break;
      case 1044:
        opCode = 9;
        break;
    }
    // A second argument that is itself a call on index 1331 is rejected before any node is built,
    // at that argument's ChildNode position.
    if( param2 instanceof FunctionCall && ((FunctionCall)param2).getFunctionId() == 1331 ) {
      throw FormulaException.create( ErrorCode.AbuseOfGroupName, ((ChildNode)param2).getPosition() );
    }
    // Trace for index 1041 with arguments (x, g): opCode is 4, so top3 is createGroupCall(4, x,
    // null, g, 0, null) and top3b is createGroupCall(4, x, null, null, 0, null).
    Evaluable top3 = createGroupCall( opCode, param1, null, param2,
                                      new ConstantValue( Integer.valueOf( 0 ), 6, position ), null,
                                      position );
    Evaluable top3b = createGroupCall( opCode, param1, null, null,
                                       new ConstantValue( Integer.valueOf( 0 ), 6, position ), null,
                                       position );
    // Both results are null exactly when the first argument is null, because they share the same
    // function; this method then returns null and createEvaluable falls back to the generic call.
    if( top3 != null && top3b != null ) {
      // one call with the given group name and one without it
      return new FunctionCall( id, new Evaluable[]{ top3, top3b }, position );
    }
    return null;
  }

  /**
   * Resolves a group condition constant to its integer code through
   * SignaturesAndMapping.GROUP_CONDITION.
   */
  private static int parseGroupCondition( ConstantValue param5 ) throws ReportException {
    int condition = -1;
    // A null constant or a null string form gives -1, the same value createGroupCall keeps for no
    // condition.
    if( param5 != null && param5.toString() != null ) {
      // Matching ignores surrounding whitespace and case; toLowerCase here uses the default
      // locale, unlike the Locale.ROOT lookup in findReference.
      String test = param5.toString().toLowerCase().trim();
      Object conditionMapping = SignaturesAndMapping.GROUP_CONDITION.get( test );
      if( conditionMapping == null ) {
        // An unknown name is reported at the constant's own position, with the constant as message
        // argument.
        throw FormulaException.create( ErrorCode.UnknownGroupCondition, param5.getPosition(), param5 );
      }
      // The value is cast to Integer, so every GROUP_CONDITION entry read here must be an Integer.
      condition = ((Integer)conditionMapping).intValue();
    }
    return condition;
  }
}
