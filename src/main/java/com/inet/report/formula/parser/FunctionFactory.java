/*
 * Resolves a function name found by the formula parser into a FunctionReference, then turns that
 * reference and the parsed argument list into an Evaluable node. Name lookup tries four sources in
 * order: the built-in table in SignaturesAndMapping, the user functions of the formula, the
 * methods of its Java functions provider, and finally that provider's fields. getFunction branches
 * on the reference type. For built-ins it splits by index range: summary-style indices go through
 * checkSummaryFunctions and createSummaryFunction, which rewrite them into Function or Field
 * nodes, and the indices from 2500 upward, registered in the static block, become array objects,
 * evaluation-time markers and other special nodes. The renderer passed to the constructor is the
 * only instance state and may be null, in which case only built-in names resolve.
 */
package com.inet.report.formula.parser;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.IFormulaRenderer;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.EvaluableInternal;
import com.inet.report.formula.ast.EvaluateTime;
import com.inet.report.formula.ast.Field;
import com.inet.report.formula.ast.Function;
import com.inet.report.formula.ast.Objekt;
import com.inet.report.formula.ast.UDFWrapper;
import com.inet.report.formula.ast.UserFunctionCall;
import com.inet.report.formula.javafunctions.Signature;
import com.inet.report.formula.userfunctions.UserFunctionImpl;
import com.inet.report.i18n.ErrorCode;

import java.util.List;
import java.util.Locale;

/**
 * Factory for creating all functions that need special handling.
 */
public class FunctionFactory {

    private static final int INDEXOFFSET = 2500;
    /**
     * Indices from 2500 upward are built by the second switch in getFunction rather than as a
     * plain Function, because getFunction uses INDEX_MAKEARRAY as the boundary. Any new special
     * index must stay at or above it and get a matching case there.
     */
    private static final int INDEX_MAKEARRAY = 2500;
    private static final int INDEX_ARRAY = 2501;
    private static final int INDEX_BEFOREREADINGRECORDS = 2502;
    private static final int INDEX_WHILEREADINGRECORDS = 2503;
    private static final int INDEX_WHILEPRINTINGRECORDS = 2504;
    private static final int INDEX_EVALUATEAFTER = 2505;
    private static final int INDEX_CURRENTFIELDVALUE = 2506;
    private static final int INDEX_DEFAULTATTRIBUTE = 2507;

    /**
     * Kind of target a FunctionReference points at; getFunction switches on it to choose which
     * node class to build.
     */
    public enum FUNCTION_TYPE {
        buildIn, userFunction, userJavaFunction, userConstant
    }

    /**
     * A description of the Evaluable for the tokens to construct the {@link Evaluable} from the actual parameters.
     */
    public static class FunctionReference {

        /**
         * Fixed by the constructor used. Only the member that matches this type is set; the others
         * keep their defaults, which are index 0 and null for the user function and the signature
         * list.
         */
        private final FUNCTION_TYPE type;
        private int index;
        private UserFunctionImpl userFunction;
        private List<Signature> udfMethods;

        /**
         * @param index the index of the built-in function
         */
        public FunctionReference( int index ) {
            type = FUNCTION_TYPE.buildIn;
            // Symbol returned by SignaturesAndMapping.getSymbolForIdentifier; getFunction decides
            // from its range whether it becomes a Function, an Objekt or a special node.
            this.index = index;
        }

        /**
         * @param userFunction the user function
         */
        public FunctionReference( UserFunctionImpl userFunction ) {
            this.type = FUNCTION_TYPE.userFunction;
            this.userFunction = userFunction;
        }

        /**
         * @param udfMethods the signatures of the UDF
         * @param constant if the UDF is a field (a property)
         */
        public FunctionReference( List<Signature> udfMethods, boolean constant) {
            // Java fields are tagged userConstant and Java methods userJavaFunction, but
            // getFunction treats both alike by wrapping the signatures in a UDFWrapper.
            this.type = constant ? FUNCTION_TYPE.userConstant : FUNCTION_TYPE.userJavaFunction;
            this.udfMethods = udfMethods;
        }

        /**
         * @return the type
         */
        public FUNCTION_TYPE getType() {
            return type;
        }

        /**
         * @return the index
         */
        public int getIndex() {
            return index;
        }

        /**
         * @return the userFunction
         */
        public UserFunctionImpl getUserFunction() {
            return userFunction;
        }

        /**
         * @return the udfMethods
         */
        public List<Signature> getUdfMethods() {
            return udfMethods;
        }

    }

    static {
        // The names are registered in lowercase because getFunctionDescription lowercases the
        // token before the lookup. Each index must match a case in the second switch of
        // getFunction, or a call to that name yields null.
        SignaturesAndMapping.addEntry( "makearray", INDEX_MAKEARRAY );
        SignaturesAndMapping.addEntry( "array", INDEX_ARRAY );
        SignaturesAndMapping.addEntry( "beforereadingrecords", INDEX_BEFOREREADINGRECORDS );
        SignaturesAndMapping.addEntry( "whilereadingrecords", INDEX_WHILEREADINGRECORDS );
        SignaturesAndMapping.addEntry( "whileprintingrecords", INDEX_WHILEPRINTINGRECORDS );
        SignaturesAndMapping.addEntry( "evaluateafter", INDEX_EVALUATEAFTER );
        SignaturesAndMapping.addEntry( "currentfieldvalue", INDEX_CURRENTFIELDVALUE );
        SignaturesAndMapping.addEntry( "defaultattribute", INDEX_DEFAULTATTRIBUTE );
    }

    /**
     * Source of user functions, the Java functions provider and translation-key registration; may
     * be null, which limits lookups to built-ins and skips key registration.
     */
    private final IFormulaRenderer formula;

    /**
     * Create the Factory to set the Field to load UD* Functions.
     *
     * @param formula the Reference to the formula to set the Field to load UD* Functions
     */
    public FunctionFactory( IFormulaRenderer formula ) {
        this.formula = formula;
    }

    /**
     * Get the Function for a Token.
     *
     * @param token the Token
     * @return the function description or null, if the token is not a function
     */
    public FunctionReference getFunctionDescription( String token ) {
        // Built-in names match case-insensitively; Locale.ROOT keeps the lowercasing independent
        // of the default locale.
        int functionType = SignaturesAndMapping.getSymbolForIdentifier( token.toLowerCase( Locale.ROOT ) );
        // A negative symbol means the name is not built-in. A non-negative one wins even if a user
        // function or Java method has the same name.
        if( functionType >= 0 ) {
            return new FunctionReference( functionType );
        }
        // User functions are looked up with the token's original casing, unlike the built-in
        // lookup above.
        UserFunctionImpl userFunction = formula != null ? formula.getUserFunction( token ) : null;
        if( userFunction != null ) {
            return new FunctionReference( userFunction );
        }

        // The provider is asked for methods first, and an empty list counts the same as null, so
        // the search moves on.
        if( formula != null && formula.getJavaFunctionsProvider() != null ) {
            // try UDF
            List<Signature> signatures = formula.getJavaFunctionsProvider().getMethods( token );
            if( signatures != null && signatures.size() > 0 ) {
                return new FunctionReference( signatures, false );
            }
        }

        // Fields are consulted only when no method matched, so a method of the same name hides a
        // field.
        if( formula != null && formula.getJavaFunctionsProvider() != null ) {
            // try UDF constant
            List<Signature> signatures = formula.getJavaFunctionsProvider().getFields( token );
            if( signatures != null && signatures.size() > 0 ) {
                return new FunctionReference( signatures, true );
            }
        }

        // Null tells the caller the token is not a callable name in any of the four sources.
        return null;

    }

    /**
     * Create the Evaluable for a function.
     *
     * @param currentToken the current Token
     * @param token the Function description
     * @param parList the list of parameters
     * @return the function
     * @throws ReportException if the parameters are not valid for the function
     */
    public Evaluable getFunction( FunctionReference token, Evaluable[] parList, Token currentToken ) throws ReportException {
        // Each branch needs currentToken for its position, except the evaluation-time markers,
        // which ignore it.
        switch( token.getType() ) {
        case buildIn:
            int functionIndex = token.getIndex();

            // Store Translation Key
            if( formula != null && functionIndex == 1333 && parList != null && parList.length > 0 && parList[0] != null ) {
                // Index 1333 hands its first argument to the renderer as a translation key before
                // the node is built. This happens for any non-zero argument count and is skipped
                // when there is no renderer.
                formula.registerTranslationKey( parList[0] );
            }

            // Built-in indices below 2500 form two bands: up to 2000 are functions, and 2001 to
            // 2499 are argument-less constants.
            if( functionIndex < INDEX_MAKEARRAY ) {
                if( parList != null ) {
                    // A non-null argument list is accepted only for indices up to 2000. An index
                    // from 2001 to 2499 with one, for example 2100, is rejected with
                    // ConstantWithParams.
                    if( functionIndex <= 2000 ) {
                        // function takes arguments
                        Evaluable ret = checkSummaryFunctions( functionIndex, parList, currentToken.getPosition() );
                        // A non-null result means the index and argument count matched a summary
                        // rewrite. Null covers an unmatched count or a null first argument, and
                        // falls through to the generic Function path.
                        if( ret != null ) {
                            return ret;
                        }
                        // handle later in Function
                        SignaturesAndMapping.checkParameterCount( functionIndex, parList.length, currentToken );
                        // The argument count is checked against the signature table for this index
                        // before the generic Function is created.
                        return new Function( functionIndex, parList, currentToken.getPosition() );
                    }
                    // take no Arguments but have some
                    throw FormulaParserException.create( ErrorCode.ConstantWithParams, false, currentToken, currentToken.getContent() );
                }
                // Without an argument list, indices up to 2000 still become a Function with an
                // empty argument array after a zero-count check. Higher indices become a constant
                // Objekt built from the index alone.
                if( functionIndex <= 2000 ) {
                    // Function without Arguments
                    SignaturesAndMapping.checkParameterCount( functionIndex, 0, currentToken );
                    return new Function( functionIndex, new Evaluable[] {}, currentToken.getPosition() );
                }
                // no Parameters and no Arguments
                return new Objekt( functionIndex, currentToken.getPosition() );
            }

            // Only the indices registered in the static block reach this switch.
            switch( functionIndex ) {
            // Both names build the same array Objekt directly from the argument list; parList is
            // passed on even when it is null.
            case INDEX_MAKEARRAY:
            case INDEX_ARRAY:
                return new Objekt( parList, currentToken.getPosition() );
            case INDEX_BEFOREREADINGRECORDS:
                // The three evaluation-time names map to EvaluateTime values 0, 1 and 2 in
                // registration order, and any arguments are dropped.
                return new EvaluateTime( 0 );
            case INDEX_WHILEREADINGRECORDS:
                return new EvaluateTime( 1 );
            case INDEX_WHILEPRINTINGRECORDS:
                return new EvaluateTime( 2 );
            case INDEX_EVALUATEAFTER:
                // The call must have exactly one argument, a Field whose getField() is a String
                // starting with "@". Anything else, such as a number or a field without that
                // prefix, raises FormulaReferenceRequired.
                if( parList == null || parList.length != 1 || !(parList[0] instanceof Field) || !(((Field)parList[0]).getField() instanceof String)
                        || !((String)((Field)parList[0]).getField()).startsWith( "@" ) ) {
                    throw FormulaParserException.create( ErrorCode.FormulaReferenceRequired, false, currentToken );
                }
                ((Field)parList[0]).setEvalAfterReference();
                // The marked field itself is returned, so the call adds no node of its own to the
                // tree.
                return parList[0];
            case INDEX_CURRENTFIELDVALUE:
                // Arguments to this name and the next are not passed on; the resulting Function
                // always gets a null argument array.
                return new Function( 1507, null, currentToken.getPosition() );
            case INDEX_DEFAULTATTRIBUTE:
                return new Function( 1508, null, currentToken.getPosition() );

            }

            // An index of 2500 or more without a case above reaches the final return and yields
            // null.
            break;
        case userFunction:
            // The call node keeps the resolved user function and the raw arguments, including a
            // null list.
            return new UserFunctionCall( token.getUserFunction(), parList, currentToken.getPosition() );
        case userJavaFunction:
        case userConstant:
            List<Signature> signatures = token.getUdfMethods();
            // The same wrapper serves Java methods and constants. A reference built with a null
            // list yields null.
            if( signatures != null ) {
                return new UDFWrapper( signatures, parList, currentToken.getPosition() );
            }
            break;
        }
        // Reached for unmatched special indices and for Java references without signatures.
        return null;
    }

    /**
     * Rewrites built-in calls whose index and argument count both match a case; for any other
     * index or count it returns null, so the caller builds a plain Function. Most cases pass the
     * arguments on in order. For 1034, 1035, 1036 and 1038 the helpers move the first argument to
     * slot four of createSummaryFunction and the second becomes the value, so nthLargest(a, b, g)
     * calls createSummaryFunction(15, b, null, g, a, null).
     */
    private static Evaluable checkSummaryFunctions( int functionType, Evaluable[] parList, Position position ) throws ReportException {
        switch( functionType ) {

        // One to three arguments go to the sum overloads; any other count falls out of the inner
        // switch and returns null.
        case 1020:
            switch( parList.length ) {
            case 1:
                return sum( parList[0], position );
            case 2:
                return sum( parList[0], parList[1], position );
            case 3:
                return sum( parList[0], parList[1], parList[2], position );
            default:
                break;
            }
            break;
        // No helper exists for this index, so the call is built inline with code 1 and the fixed
        // Objekt in slot four. A third argument becomes the group condition.
        case 1021:
            switch( parList.length ) {
            case 1:
                return createSummaryFunction( 1, parList[0], null, null, new Objekt( Integer.valueOf( 0 ), 6, position ), null, position );
            case 2:
                return createSummaryFunction( 1, parList[0], null, parList[1], new Objekt( Integer.valueOf( 0 ), 6, position ), null, position );
            case 3:
                return createSummaryFunction( 1, parList[0], null, parList[1], new Objekt( Integer.valueOf( 0 ), 6, position ), parList[2], position );
            default:
                break;
            }
            break;
        case 1022:
            switch( parList.length ) {
            case 1:
                return standardDeviation( parList[0], position );
            case 2:
                return standardDeviation( parList[0], parList[1], position );
            case 3:
                return standardDeviation( parList[0], parList[1], parList[2], position );
            default:
                break;
            }
            break;
        case 1023:
            switch( parList.length ) {
            case 1:
                return populationStandardDeviation( parList[0], position );
            case 2:
                return populationStandardDeviation( parList[0], parList[1], position );
            case 3:
                return populationStandardDeviation( parList[0], parList[1], parList[2], position );
            default:
                break;
            }
            break;
        case 1024:
            switch( parList.length ) {
            case 1:
                return variance( parList[0], position );
            case 2:
                return variance( parList[0], parList[1], position );
            case 3:
                return variance( parList[0], parList[1], parList[2], position );
            default:
                break;
            }
            break;
        case 1025:
            switch( parList.length ) {
            case 1:
                return populationVariance( parList[0], position );
            case 2:
                return populationVariance( parList[0], parList[1], position );
            case 3:
                return populationVariance( parList[0], parList[1], parList[2], position );
            default:
                break;
            }
            break;
        case 1026:
            switch( parList.length ) {
            case 1:
                return max( parList[0], position );
            case 2:
                return max( parList[0], parList[1], position );
            case 3:
                return max( parList[0], parList[1], parList[2], position );
            default:
                break;
            }
            break;
        case 1027:
            switch( parList.length ) {
            case 1:
                return min( parList[0], position );
            case 2:
                return min( parList[0], parList[1], position );
            case 3:
                return min( parList[0], parList[1], parList[2], position );
            default:
                break;
            }
            break;
        case 1028:
            switch( parList.length ) {
            case 1:
                return count( parList[0], position );
            case 2:
                return count( parList[0], parList[1], position );
            case 3:
                return count( parList[0], parList[1], parList[2], position );
            default:
                break;
            }
            break;
        case 1029:
            switch( parList.length ) {
            case 1:
                return distinctCount( parList[0], position );
            case 2:
                return distinctCount( parList[0], parList[1], position );
            case 3:
                return distinctCount( parList[0], parList[1], parList[2], position );
            default:
                break;
            }
            break;
        case 1030:
            switch( parList.length ) {
            // Correlation and, below, covariance need at least two arguments because both are
            // passed as the value pair in slots one and two.
            case 2:
                return correlation( parList[0], parList[1], position );
            case 3:
                return correlation( parList[0], parList[1], parList[2], position );
            default:
                break;
            }
            break;
        case 1031:
            switch( parList.length ) {
            case 2:
                return covariance( parList[0], parList[1], position );
            case 3:
                return covariance( parList[0], parList[1], parList[2], position );
            default:
                break;
            }
            break;
        case 1032:
            switch( parList.length ) {
            case 2:
                // Two arguments go through the three-parameter overload with no group. Only the
                // four-argument form adds the fixed Objekt and a group condition.
                return weightedAverage( parList[0], parList[1], null, position );
            case 3:
                return weightedAverage( parList[0], parList[1], parList[2], position );
            case 4:
                return weightedAverage( parList[0], parList[1], parList[2], parList[3], position );
            default:
                break;
            }
            break;
        case 1033:
            switch( parList.length ) {
            case 1:
                return median( parList[0], position );
            case 2:
                return median( parList[0], parList[1], position );
            case 3:
                return median( parList[0], parList[1], parList[2], position );
            default:
                break;
            }
            break;
        case 1034:
            switch( parList.length ) {
            // Percentile has no four-argument form, so it never carries a group condition.
            case 2:
                return pthPercentile( parList[0], parList[1], position );
            case 3:
                return pthPercentile( parList[0], parList[1], parList[2], position );
            default:
                break;
            }
            break;
        case 1035:
            switch( parList.length ) {
            case 2:
                return nthLargest( parList[0], parList[1], position );
            case 3:
                return nthLargest( parList[0], parList[1], parList[2], position );
            case 4:
                return nthLargest( parList[0], parList[1], parList[2], parList[3], position );
            default:
                break;
            }
            break;
        case 1036:
            switch( parList.length ) {
            case 2:
                return nthSmallest( parList[0], parList[1], position );
            case 3:
                return nthSmallest( parList[0], parList[1], parList[2], position );
            case 4:
                return nthSmallest( parList[0], parList[1], parList[2], parList[3], position );
            default:
                break;
            }
            break;
        case 1037:
            switch( parList.length ) {
            case 1:
                return mode( parList[0], position );
            case 2:
                return mode( parList[0], parList[1], position );
            case 3:
                return mode( parList[0], parList[1], parList[2], position );
            default:
                break;
            }
            break;
        case 1038:
            switch( parList.length ) {
            case 2:
                return nthMostFrequent( parList[0], parList[1], position );
            case 3:
                return nthMostFrequent( parList[0], parList[1], parList[2], position );
            case 4:
                return nthMostFrequent( parList[0], parList[1], parList[2], parList[3], position );
            default:
                break;
            }
            break;
        // Six indices share percentOf, which only accepts exactly two arguments; it derives the
        // summary code from the index.
        case 1039:
        case 1040:
        case 1041:
        case 1042:
        case 1043:
        case 1044:
            switch( parList.length ) {
            case 2:
                return percentOf( functionType, parList[0], parList[1], position );
            default:
                break;
            }
            break;
        case 1171:
            switch( parList.length ) {
            // Exactly one argument is rewritten; other counts take the generic path.
            case 1:
                return uBound( parList[0], position );
            default:
                break;
            }
            break;
        case 1092:
            switch( parList.length ) {
            // Filter accepts two to four arguments; the overloads pad missing ones so the node
            // always has four.
            case 2:
                return filter( parList[0], parList[1], position );
            case 3:
                return filter( parList[0], parList[1], parList[2], position );
            case 4:
                return filter( parList[0], parList[1], parList[2], parList[3], position );
            default:
                break;
            }
            break;
        default:
            // nothing to handle
        }
        // Null here is the signal to use the generic Function path.
        return null;
    }

    /**
     * Each family below has the same shape. The one-argument form delegates with a null group. The
     * two-argument form passes the second argument as the group in slot three, and the
     * three-argument form adds a group condition in slot five. The integer picks the summary
     * operation stored in the node, and slot four gets an Objekt of 0 with type 6.
     */
    private static Evaluable max( Evaluable parameter, Position position ) throws ReportException {
        return max( parameter, null, position );

    }

    private static Evaluable max( Evaluable parameter1, Evaluable parameter2, Position position ) throws ReportException {
        return createSummaryFunction( 4, parameter1, null, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position ), null, position );
    }

    private static Evaluable max( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Position position ) throws ReportException {
        return createSummaryFunction( 4, parameter1, null, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position ), parameter3, position );
    }

    private static Evaluable min( Evaluable parameter, Position position ) throws ReportException {
        return min( parameter, null, position );
    }

    private static Evaluable min( Evaluable parameter1, Evaluable parameter2, Position position ) throws ReportException {
        return createSummaryFunction( 5, parameter1, null, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position ), null, position );
    }

    private static Evaluable min( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Position position ) throws ReportException {
        return createSummaryFunction( 5, parameter1, null, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position ), parameter3, position );
    }

    private static Evaluable median( Evaluable parameter, Position position ) throws ReportException {
        return median( parameter, null, position );

    }

    private static Evaluable median( Evaluable parameter1, Evaluable parameter2, Position position ) throws ReportException {
        return createSummaryFunction( 13, parameter1, null, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position ), null, position );
    }

    private static Evaluable median( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Position position ) throws ReportException {
        return createSummaryFunction( 13, parameter1, null, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position ), parameter3, position );
    }

    private static Evaluable mode( Evaluable parameter, Position position ) throws ReportException {
        return mode( parameter, null, position );

    }

    private static Evaluable mode( Evaluable parameter1, Evaluable parameter2, Position position ) throws ReportException {
        return createSummaryFunction( 17, parameter1, null, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position ), null, position );
    }

    private static Evaluable mode( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Position position ) throws ReportException {
        return createSummaryFunction( 17, parameter1, null, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position ), parameter3, position );
    }

    /**
     * In the nth families the first formula argument becomes slot four and the second becomes the
     * value, so nthMostFrequent(n, v) reaches createSummaryFunction(18, v, null, null, n, null).
     */
    private static Evaluable nthMostFrequent( Evaluable parameter1, Evaluable parameter2, Position position ) throws ReportException {
        return nthMostFrequent( parameter1, parameter2, null, position );

    }

    private static Evaluable nthMostFrequent( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Position position ) throws ReportException {
        return createSummaryFunction( 18, parameter2, null, parameter3, parameter1, null, position );
    }

    private static Evaluable nthMostFrequent( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Evaluable parameter4, Position position )
            throws ReportException {
        return createSummaryFunction( 18, parameter2, null, parameter3, parameter1, parameter4, position );
    }

    /**
     * Same argument swap as nthMostFrequent, with code 15; the four-argument form adds a group
     * condition.
     */
    private static Evaluable nthLargest( Evaluable parameter1, Evaluable parameter2, Position position ) throws ReportException {
        return nthLargest( parameter1, parameter2, null, position );

    }

    private static Evaluable nthLargest( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Position position ) throws ReportException {
        return createSummaryFunction( 15, parameter2, null, parameter3, parameter1, null, position );
    }

    private static Evaluable nthLargest( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Evaluable parameter4, Position position )
            throws ReportException {
        return createSummaryFunction( 15, parameter2, null, parameter3, parameter1, parameter4, position );
    }

    /**
     * Same argument swap, with code 16.
     */
    private static Evaluable nthSmallest( Evaluable parameter1, Evaluable parameter2, Position position ) throws ReportException {
        return nthSmallest( parameter1, parameter2, null, position );

    }

    private static Evaluable nthSmallest( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Position position ) throws ReportException {
        return createSummaryFunction( 16, parameter2, null, parameter3, parameter1, null, position );
    }

    private static Evaluable nthSmallest( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Evaluable parameter4, Position position )
            throws ReportException {
        return createSummaryFunction( 16, parameter2, null, parameter3, parameter1, parameter4, position );
    }

    private static Evaluable populationStandardDeviation( Evaluable parameter, Position position ) throws ReportException {
        return populationStandardDeviation( parameter, null, position );

    }

    private static Evaluable populationStandardDeviation( Evaluable parameter1, Evaluable parameter2, Position position ) throws ReportException {
        return createSummaryFunction( 8, parameter1, null, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position ), null, position );
    }

    private static Evaluable populationStandardDeviation( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Position position )
            throws ReportException {
        return createSummaryFunction( 8, parameter1, null, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position ), parameter3, position );
    }

    private static Evaluable populationVariance( Evaluable parameter, Position position ) throws ReportException {
        return populationVariance( parameter, null, position );

    }

    private static Evaluable populationVariance( Evaluable parameter1, Evaluable parameter2, Position position ) throws ReportException {
        return createSummaryFunction( 7, parameter1, null, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position ), null, position );
    }

    private static Evaluable populationVariance( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Position position )
            throws ReportException {
        return createSummaryFunction( 7, parameter1, null, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position ), parameter3, position );
    }

    private static Evaluable standardDeviation( Evaluable parameter, Position position ) throws ReportException {
        return standardDeviation( parameter, null, position );

    }

    private static Evaluable standardDeviation( Evaluable parameter1, Evaluable parameter2, Position position ) throws ReportException {
        return createSummaryFunction( 3, parameter1, null, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position ), null, position );
    }

    private static Evaluable standardDeviation( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Position position ) throws ReportException {
        return createSummaryFunction( 3, parameter1, null, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position ), parameter3, position );
    }

    private static Evaluable sum( Evaluable parameter, Position position ) throws ReportException {
        return sum( parameter, null, position );

    }

    private static Evaluable sum( Evaluable parameter1, Evaluable parameter2, Position position ) throws ReportException {
        return createSummaryFunction( 0, parameter1, null, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position ), null, position );
    }

    private static Evaluable sum( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Position position ) throws ReportException {
        return createSummaryFunction( 0, parameter1, null, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position ), parameter3, position );
    }

    /**
     * Only a single value is accepted; group, slot two and group condition are always null.
     */
    private static Evaluable uBound( Evaluable parameter, Position position ) throws ReportException {
        return createSummaryFunction( 19, parameter, null, null, new Objekt( Integer.valueOf( 0 ), 6, position ), null, position );
    }

    private static Evaluable pthPercentile( Evaluable parameter1, Evaluable parameter2, Position position ) throws ReportException {
        // The first argument goes to slot four and the second is the value; the two-argument form
        // has no group.
        return createSummaryFunction( 14, parameter2, null, null, parameter1, null, position );
    }

    private static Evaluable pthPercentile( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Position position ) throws ReportException {
        return createSummaryFunction( 14, parameter2, null, parameter3, parameter1, null, position );
    }

    private static Evaluable variance( Evaluable parameter, Position position ) throws ReportException {
        return variance( parameter, null, position );

    }

    private static Evaluable variance( Evaluable parameter1, Evaluable parameter2, Position position ) throws ReportException {
        return createSummaryFunction( 2, parameter1, null, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position ), null, position );
    }

    private static Evaluable variance( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Position position ) throws ReportException {
        return createSummaryFunction( 2, parameter1, null, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position ), parameter3, position );
    }

    /**
     * Slot two holds the second value, so when both values are Fields createSummaryFunction builds
     * a Field that carries both names. The fourth argument becomes the group condition.
     */
    private static Evaluable weightedAverage( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Evaluable parameter4, Position position )
            throws ReportException {
        return createSummaryFunction( 12, parameter1, parameter2, parameter3, new Objekt( Integer.valueOf( 0 ), 6, position ), parameter4, position );
    }

    private static Evaluable weightedAverage( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Position position ) throws ReportException {
        // Slot four stays null here, unlike the four-argument form.
        return createSummaryFunction( 12, parameter1, parameter2, parameter3, null, null, position );
    }

    private static Evaluable covariance( Evaluable parameter1, Evaluable parameter2, Position position ) throws ReportException {
        // Covariance and correlation never set slot four or a group condition; their third
        // argument is only the group.
        return createSummaryFunction( 11, parameter1, parameter2, null, null, null, position );
    }

    private static Evaluable covariance( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Position position ) throws ReportException {
        return createSummaryFunction( 11, parameter1, parameter2, parameter3, null, null, position );
    }

    private static Evaluable correlation( Evaluable parameter1, Evaluable parameter2, Position position ) throws ReportException {
        return createSummaryFunction( 10, parameter1, parameter2, null, null, null, position );
    }

    private static Evaluable correlation( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Position position ) throws ReportException {
        return createSummaryFunction( 10, parameter1, parameter2, parameter3, null, null, position );
    }

    private static Evaluable count( Evaluable parameter, Position position ) throws ReportException {
        return count( parameter, null, position );

    }

    private static Evaluable count( Evaluable parameter1, Evaluable parameter2, Position position ) throws ReportException {
        return createSummaryFunction( 6, parameter1, null, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position ), null, position );
    }

    private static Evaluable count( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Position position ) throws ReportException {
        return createSummaryFunction( 6, parameter1, null, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position ), parameter3, position );
    }

    private static Evaluable distinctCount( Evaluable parameter, Position position ) throws ReportException {
        return distinctCount( parameter, null, position );

    }

    private static Evaluable distinctCount( Evaluable parameter1, Evaluable parameter2, Position position ) throws ReportException {
        return createSummaryFunction( 9, parameter1, null, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position ), null, position );
    }

    private static Evaluable distinctCount( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Position position ) throws ReportException {
        return createSummaryFunction( 9, parameter1, null, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position ), parameter3, position );
    }

    /**
     * Missing arguments are filled with an Objekt of true and an Objekt of 0, both with type -1.
     * The call filter(x, y) therefore becomes Function(1092, [x, y, true, 0]).
     */
    private static Evaluable filter( Evaluable parameter1, Evaluable parameter2, Position position ) throws ReportException {
        return filter( parameter1, parameter2, new Objekt( Boolean.valueOf( true ), -1, position ), new Objekt( Integer.valueOf( 0 ), -1, position ), position );
    }

    private static Evaluable filter( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Position position ) throws ReportException {
        return filter( parameter1, parameter2, parameter3, new Objekt( Integer.valueOf( 0 ), -1, position ), position );
    }

    private static Evaluable filter( Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Evaluable parameter4, Position position ) throws ReportException {
        // No summary rewrite happens for filter; it is always a plain Function with index 1092.
        return new Function( 1092, new Evaluable[] {parameter1, parameter2, parameter3, parameter4}, position );
    }

    /**
     * Builds the node for a summary-style call from the value (1), an optional second value (2), a
     * group (3), a slot four value and a group condition (5). When the value is a Field it is
     * folded into a Field node under Function 1020. Otherwise the expression is wrapped in a
     * Function that carries the operation code.
     */
    private static Evaluable createSummaryFunction( int function, Evaluable parameter1, Evaluable parameter2, Evaluable parameter3, Evaluable parameter4,
            Evaluable parameter5, Position position ) throws ReportException {
        // A null value returns null, which makes every caller fall back to its generic path.
        if( parameter1 == null ) {
            return null;
        }
        // -1 stands for no group condition and is the value kept when slot five is null.
        int groupCondition = -1;
        if( parameter5 != null ) {
            // The condition must be an Objekt so its text can be looked up; any other expression
            // raises UnknownGroupCondition.
            if( !(parameter5 instanceof Objekt) ) {
                throw ReportExceptionFactory.createReportException( ErrorCode.UnknownGroupCondition, parameter5.toString() );
            }
            groupCondition = extractGroupCondition( (Objekt)parameter5 );
        }
        // Single-value path, used by all but correlation, covariance and weighted average with two
        // Fields.
        if( parameter2 == null ) {
            if( parameter1 instanceof Field ) {
                String fieldName = ((Field)parameter1).getField().toString();
                // Names starting with "?" are not folded into a Field. The result keeps the value
                // and slot four only, and the group and group condition are not stored.
                if( fieldName.startsWith( "?" ) ) {
                    return new Function( new Evaluable[] {parameter1, parameter4}, position, function );
                }
                String groupName = null;
                // The group name comes from a Field's getField() text, or from the expression's
                // toString() for any other node.
                if( parameter3 != null ) {
                    if( parameter3 instanceof Field ) {
                        groupName = ((Field)parameter3).getField().toString();
                    } else {
                        groupName = parameter3.toString();
                    }
                }
                // The Field takes the value's own position when it has one, so later errors point
                // at the field rather than the call.
                Position p = parameter1 instanceof EvaluableInternal ? ((EvaluableInternal)parameter1).getPosition() : position;
                // For example, a Field value named f with group Field g and code 0 becomes
                // Function(1020, [Field("f", null, "g", 0, pos, slot four, condition)]).
                return new Function( 1020, new Evaluable[] {new Field( fieldName, null, groupName, function, p, parameter4, groupCondition )},
                        position );
            } else if( parameter3 != null ) {
                // A non-Field value cannot be grouped. The error points at the group expression
                // when it has a position.
                Position p = parameter3 instanceof EvaluableInternal ? ((EvaluableInternal)parameter3).getPosition() : position;
                throw FormulaException.create( ErrorCode.GroupNameOrNthNotAllowedHere, p );
            }
            // A non-Field value without a group is summarized as an expression with its slot four
            // value.
            return new Function( new Evaluable[] {parameter1, parameter4}, position, function );
        }
        // Two Fields are folded into one Field that carries both names. Slot four is not stored
        // and the call position is used.
        if( parameter1 instanceof Field && parameter2 instanceof Field ) {
            String fieldName = ((Field)parameter1).getField().toString();
            String formulaName = ((Field)parameter2).getField().toString();
            String groupName = null;
            if( parameter3 != null ) {
                if( parameter3 instanceof Field ) {
                    groupName = ((Field)parameter3).getField().toString();
                } else {
                    groupName = parameter3.toString();
                }
            }
            return new Function( 1020, new Evaluable[] {new Field( fieldName, formulaName, groupName, function, position, null, groupCondition )}, position );
        } else if( parameter3 != null ) {
            // A mixed or non-Field pair with a group is rejected, as in the single-value path.
            Position p = parameter3 instanceof EvaluableInternal ? ((EvaluableInternal)parameter3).getPosition() : position;
            throw FormulaException.create( ErrorCode.GroupNameOrNthNotAllowedHere, p );
        }
        // Two expression values get a fresh Objekt of 0 with type 6 as third element; slot four is
        // not used.
        return new Function( new Evaluable[] {parameter1, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position )}, position, function );
    }

    /**
     * Builds the two-argument percentage functions. The first argument is summarized once within
     * the group given as the second argument and once without a group, and both results are handed
     * to a Function with the original index.
     */
    private static Evaluable percentOf( int functionType, Evaluable parameter1, Evaluable parameter2, Position position ) throws ReportException {
        // map the percent function to the summary operation it is based on
        int summaryType = 0;
        // Each index maps to the code used by an existing helper: 1039 to sum (0), 1040 to the
        // 1021 case (1), 1041 to max (4), 1042 to min (5), 1043 to count (6) and 1044 to
        // distinctCount (9).
        switch( functionType ) {
        case 1039:
            summaryType = 0;
            break;
        case 1040:
            summaryType = 1;
            break;
        case 1041:
            summaryType = 4;
            break;
        case 1042:
            summaryType = 5;
            break;
        case 1043:
            summaryType = 6;
            break;
        case 1044:
            summaryType = 9;
            break;
        }
        // A second argument that is a Function with constant 1331 is rejected with
        // AbuseOfGroupName at that argument's position.
        if( parameter2 instanceof Function && ((Function)parameter2).getFunctionConstant() == 1331 ) {
            throw FormulaException.create( ErrorCode.AbuseOfGroupName, ((EvaluableInternal)parameter2).getPosition() );
        }
        // Grouped summary of the first argument. It can still throw GroupNameOrNthNotAllowedHere
        // when the first argument is not a Field.
        Evaluable summaryFunction2 = createSummaryFunction( summaryType, parameter1, null, parameter2, new Objekt( Integer.valueOf( 0 ), 6, position ), null, position );
        // Ungrouped summary of the same value, the second element of the result.
        Evaluable summaryFunction1 = createSummaryFunction( summaryType, parameter1, null, null, new Objekt( Integer.valueOf( 0 ), 6, position ), null, position );
        // Both are null only when the first argument is null, in which case the call falls back to
        // the generic Function path.
        if( summaryFunction2 == null || summaryFunction1 == null ) {
            return null;
        }
        // Order matters: the grouped summary comes first and the ungrouped one second.
        return new Function( functionType, new Evaluable[] {summaryFunction2, summaryFunction1}, position );
    }

    /**
     * Turns the text of a group-condition Objekt into its integer code through
     * SignaturesAndMapping.GROUP_CONDITION.
     */
    private static int extractGroupCondition( Objekt parameter ) throws ReportException {
        int groupCondition = -1;
        // A null parameter or null text leaves the result at -1, meaning no condition.
        if( parameter != null && parameter.toString() != null ) {
            // Lowercasing and trimming make the lookup ignore case and surrounding spaces.
            String str = parameter.toString().toLowerCase().trim();
            Object condition = SignaturesAndMapping.GROUP_CONDITION.get( str );
            if( condition != null ) {
                groupCondition = ((Integer)condition).intValue();
            } else {
                // Text without a map entry raises UnknownGroupCondition at the Objekt's position.
                throw FormulaException.create( ErrorCode.UnknownGroupCondition, parameter.getPosition(), parameter );
            }
        }
        return groupCondition;
    }

}
