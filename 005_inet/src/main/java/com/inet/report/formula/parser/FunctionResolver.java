/*
 * Resolves a function name from a parsed formula into a FunctionRef, then turns that reference and
 * its parsed arguments into an expression node. Callers first use findFunction and pass its result
 * to createFunctionCall. findFunction tries the shared FunctionRegistry of built-in names, then
 * user functions, then Java functions and finally Java constants from the formula context.
 * Built-in codes fall into ranges: below 2000 are functions, 2000 to 2499 are constants, and from
 * 2500 are the special names registered in the static block, each mapped to a dedicated node.
 * Private static builders reshape the arguments of selected built-in codes into group-aware
 * FunctionNode or FieldNode trees before the generic FunctionNode fallback is used.
 */
package com.inet.report.formula.parser;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaContext2;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.ast.ChildNode;
import com.inet.report.formula.ast.ConstantNode;
import com.inet.report.formula.ast.FieldNode;
import com.inet.report.formula.ast.FunctionNode;
import com.inet.report.formula.ast.ReadingRecordsNode;
import com.inet.report.formula.ast.UserFunction;
import com.inet.report.formula.ast.UserFunctionCall;
import com.inet.report.formula.javafunctions.FunctionSignature;
import com.inet.report.formula.userfunctions.DefaultUserFunction;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;
import java.util.Locale;

/**
 * Each instance holds only the formula context, which may be null. Every builder below
 * createFunctionCall is static and works only from its arguments and FunctionRegistry.
 */
public class FunctionResolver
{
    /**
     * The category a FunctionRef belongs to. createFunctionCall switches on it to choose the node
     * type, and each FunctionRef constructor sets exactly one kind.
     */
    public enum FunctionKind
    {
        buildIn,
        userFunction,
        userJavaFunction,
        userConstant
    }

    /**
     * Supplies user functions, the Java function provider and expression registration. A null
     * context limits findFunction to registry names and skips the registration step in
     * createFunctionCall.
     */
    private final FormulaContext2 context;

    // special functions from 2500 on are resolved directly in createFunctionCall
    static
    {
        // Runs once when the class is loaded, so these names are in FunctionRegistry before any
        // instance can look them up. The codes must match the cases of the second switch in
        // createFunctionCall; a registered code of 2500 or more with no case there yields a null
        // expression.
        FunctionRegistry.registerFunction( "makearray", 2500 );
        FunctionRegistry.registerFunction( "array", 2501 );
        FunctionRegistry.registerFunction( "beforereadingrecords", 2502 );
        FunctionRegistry.registerFunction( "whilereadingrecords", 2503 );
        FunctionRegistry.registerFunction( "whileprintingrecords", 2504 );
        FunctionRegistry.registerFunction( "evaluateafter", 2505 );
        FunctionRegistry.registerFunction( "currentfieldvalue", 2506 );
        FunctionRegistry.registerFunction( "defaultattribute", 2507 );
    }

    public FunctionResolver( FormulaContext2 context )
    {
        this.context = context;
    }

    /**
     * Returns null when no source knows the name, so callers must handle a null reference. The
     * lookups run in a fixed order and stop at the first hit. A built-in name therefore hides a
     * user function or Java function of the same name, and a Java function hides a Java constant
     * of that name.
     */
    public FunctionRef findFunction( String functionName )
    {
        // Registry names are matched after lower-casing with Locale.ROOT, so "MakeArray" and
        // "makearray" both give code 2500 whatever the default locale. A null name throws here. A
        // negative id means the name is not registered.
        int code = FunctionRegistry.getId( functionName.toLowerCase( Locale.ROOT ) );
        if( code >= 0 )
        {
            return new FunctionRef( code );
        }
        // User functions are looked up with the name exactly as written, not lower-cased.
        DefaultUserFunction userFunction = context != null ? context.getUserFunction( functionName ) : null;
        if( userFunction != null )
        {
            return new FunctionRef( userFunction );
        }
        if( context != null && context.getJavaFunctionProvider() != null )
        {
            // A non-empty list of signatures is kept whole and handed on to the UserFunction node.
            // An empty or null list falls through to the constant lookup.
            List functions = context.getJavaFunctionProvider().getFunctions( functionName );
            if( functions != null && functions.size() > 0 )
            {
                return new FunctionRef( functions, false );
            }
        }
        if( context != null && context.getJavaFunctionProvider() != null )
        {
            // Constants come from the same provider and use the same list form of FunctionRef; the
            // true flag marks the reference as userConstant.
            List constant = context.getJavaFunctionProvider().getConstants( functionName );
            if( constant != null && constant.size() > 0 )
            {
                return new FunctionRef( constant, true );
            }
        }
        return null;
    }

    /**
     * Builds the expression node for a resolved reference. params may be null. For built-in codes
     * below 2500, a null array selects the no-argument path, while an empty array goes through the
     * argument path. node supplies the source location and text for errors and is read on most
     * paths. Returns null for unhandled kinds or codes. Throws ReportException when the argument
     * rules for constants, evaluateafter or group calls are broken.
     */
    public Expression createFunctionCall( FunctionRef functionRef, Expression[] params, ParseContext2 node )
        throws ReportException
    {
        switch( functionRef.getKind() )
        {
            case buildIn:
            {
                int code = functionRef.getCode();

                if( context != null )
                {
                    // Before the node is built, codes 1333 and 1341 hand one argument to the
                    // context: the first argument for 1333, the second for 1341. The length checks
                    // skip registration when that argument is absent, and the node is then built
                    // as usual.
                    switch( code )
                    {
                        case 1333:

                            if( params != null && params.length > 0 && params[0] != null )
                            {
                                context.registerExpression( params[0] );
                            }
                            break;
                        case 1341:

                            if( params != null && params.length > 1 && params[1] != null )
                            {
                                context.registerExpression( params[1] );
                            }
                            break;
                        default:
                            break;
                    }
                }

                // codes below 2000 are functions, codes from 2000 to 2499 are constants
                if( code < 2500 )
                {
                    // When an argument array is present, codes below 2000 first get a chance at a
                    // dedicated builder. Constants from 2000 to 2499 reject any argument array,
                    // even an empty one.
                    if( params != null )
                    {
                        if( code < 2000 )
                        {
                            // buildBuiltIn returns null for codes it does not handle and for
                            // argument counts it does not match. For example, code 1030 with one
                            // argument gets null here and continues to the generic node below.
                            Expression result = buildBuiltIn( code, params, node.getSourceLocation() );
                            if( result != null )
                            {
                                return result;
                            }
                            // validateAccess is reached only on this generic path; nodes returned
                            // by buildBuiltIn above are never passed through it.
                            FunctionRegistry.validateAccess( code, params.length, node );
                            return new FunctionNode( code, params, node.getSourceLocation() );
                        }
                        else
                        {
                            throw ParseErrors.create( ReportErrorCode.ConstantWithParams, false, node, new Object[] { node.getText() } );
                        }
                    }

                    if( code < 2000 )
                    {
                        // Without an argument array, a function code is validated with zero
                        // arguments and gets an empty, not null, argument array.
                        FunctionRegistry.validateAccess( code, 0, node );
                        return new FunctionNode( code, new Expression[0], node.getSourceLocation() );
                    }
                    // Codes 2000 to 2499 without arguments become a constant node keyed only by
                    // the code.
                    return new ConstantNode( code, node.getSourceLocation() );
                }

                // Codes from 2500 on are the special names registered in the static block, and
                // they never reach validateAccess.
                switch( code )
                {
                    case 2500:
                    case 2501:
                        // makearray and array share one path: the argument array, which may be
                        // null here, becomes the content of a single ConstantNode.
                        return new ConstantNode( params, node.getSourceLocation() );

                    case 2502:
                        // The three reading-records names map to ReadingRecordsNode 0, 1 and 2 in
                        // registration order. Their arguments are ignored and no source location
                        // is attached.
                        return new ReadingRecordsNode( 0 );

                    case 2503:
                        return new ReadingRecordsNode( 1 );

                    case 2504:
                        return new ReadingRecordsNode( 2 );

                    // evaluateafter accepts exactly one argument, and it must be a FieldNode whose
                    // value is a String beginning with "@". Anything else, including a null or
                    // empty argument array, raises FormulaReferenceRequired.
                    case 2505:
                        if( params != null && params.length == 1 && params[0] instanceof FieldNode
                            && ((FieldNode)params[0]).getValue() instanceof String
                            && ((String)((FieldNode)params[0]).getValue()).startsWith( "@" ) )
                        {
                            ((FieldNode)params[0]).markEvaluateAfter();
                            // The field is marked in place and returned itself, so no wrapping
                            // node appears in the tree.
                            return params[0];
                        }
                        throw ParseErrors.create( ReportErrorCode.FormulaReferenceRequired, false, node, new Object[0] );

                    case 2506:
                        // currentfieldvalue and defaultattribute ignore any arguments and become
                        // function nodes for codes 1507 and 1508 with a null argument array.
                        return new FunctionNode( 1507, null, node.getSourceLocation() );

                    case 2507:
                        return new FunctionNode( 1508, null, node.getSourceLocation() );

                    default:
                        return null;
                }
            }
            case userFunction:
                // The user function and the arguments are passed on unchanged; no argument check
                // happens at this point.
                return new UserFunctionCall( functionRef.getUserFunction(), params, node.getSourceLocation() );

            case userJavaFunction:
            case userConstant:
                // Java functions and Java constants build the same UserFunction node from their
                // signature list. If the list is null, control falls through into default and the
                // result is null.
                List<FunctionSignature> javaFunctions = functionRef.getJavaFunctions();
                if( javaFunctions != null )
                {
                    return new UserFunction( javaFunctions, params, node.getSourceLocation() );
                }

            default:
                return null;
        }
    }

    /**
     * Returns a dedicated node for selected codes and argument counts, or null so that
     * createFunctionCall uses its generic FunctionNode path. params must not be null, because its
     * length is read for every handled code. Most codes accept one to three arguments. 1030, 1031
     * and 1034 need two or three; 1032, 1035, 1036, 1038 and 1092 take two to four; 1039 to 1044
     * need exactly two; 1171 needs exactly one.
     */
    private static Expression buildBuiltIn(
                                            int code,
                                            Expression[] params,
                                            SourceLocation nodePosInfo ) throws ReportException
    {
        switch( code )
        {

            // Worked example: code 1020 with arguments a and b calls buildOp0(a, b). That calls
            // buildGroupNode with function 0, a as the grouped expression, b in the condition slot
            // and a ConstantNode of 0 as the totals value. If a is a FieldNode whose value does
            // not start with "?", the result is FunctionNode 1020 wrapping a single FieldNode.
            case 1020:
                switch( params.length )
                {
                    case 1:
                        return buildOp0( params[0], nodePosInfo );
                    case 2:
                        return buildOp0( params[0], params[1], nodePosInfo );
                    case 3:
                        return buildOp0( params[0], params[1], params[2], nodePosInfo );
                    default:
                        break;
                }

                break;

            case 1021:
                switch( params.length )
                {
                    case 1:
                        // Code 1021 builds group nodes with function number 1 inline rather than
                        // through a helper. It uses the same placement as the buildOp helpers: the
                        // first argument is grouped, the second fills the condition slot and the
                        // third is the group condition.
                        return buildGroupNode( 1, params[0], null, null, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), null, nodePosInfo );
                    case 2:
                        return buildGroupNode( 1, params[0], null, params[1], new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), null, nodePosInfo );
                    case 3:
                        return buildGroupNode( 1, params[0], null, params[1], new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), params[2], nodePosInfo );
                    default:
                        break;
                }

                break;

            case 1022:
                switch( params.length )
                {
                    case 1:
                        return buildOp3( params[0], nodePosInfo );
                    case 2:
                        return buildOp3( params[0], params[1], nodePosInfo );
                    case 3:
                        return buildOp3( params[0], params[1], params[2], nodePosInfo );
                    default:
                        break;
                }

                break;

            case 1023:
                switch( params.length )
                {
                    case 1:
                        return buildOp8( params[0], nodePosInfo );
                    case 2:
                        return buildOp8( params[0], params[1], nodePosInfo );
                    case 3:
                        return buildOp8( params[0], params[1], params[2], nodePosInfo );
                    default:
                        break;
                }

                break;

            case 1024:
                switch( params.length )
                {
                    case 1:
                        return buildOp2( params[0], nodePosInfo );
                    case 2:
                        return buildOp2( params[0], params[1], nodePosInfo );
                    case 3:
                        return buildOp2( params[0], params[1], params[2], nodePosInfo );
                    default:
                        break;
                }

                break;

            case 1025:
                switch( params.length )
                {
                    case 1:
                        return buildOp7( params[0], nodePosInfo );
                    case 2:
                        return buildOp7( params[0], params[1], nodePosInfo );
                    case 3:
                        return buildOp7( params[0], params[1], params[2], nodePosInfo );
                    default:
                        break;
                }

                break;

            case 1026:
                switch( params.length )
                {
                    case 1:
                        return buildOp4( params[0], nodePosInfo );
                    case 2:
                        return buildOp4( params[0], params[1], nodePosInfo );
                    case 3:
                        return buildOp4( params[0], params[1], params[2], nodePosInfo );
                    default:
                        break;
                }

                break;

            case 1027:
                switch( params.length )
                {
                    case 1:
                        return buildOp5( params[0], nodePosInfo );
                    case 2:
                        return buildOp5( params[0], params[1], nodePosInfo );
                    case 3:
                        return buildOp5( params[0], params[1], params[2], nodePosInfo );
                    default:
                        break;
                }

                break;

            case 1028:
                switch( params.length )
                {
                    case 1:
                        return buildOp6( params[0], nodePosInfo );
                    case 2:
                        return buildOp6( params[0], params[1], nodePosInfo );
                    case 3:
                        return buildOp6( params[0], params[1], params[2], nodePosInfo );
                    default:
                        break;
                }

                break;

            case 1029:
                switch( params.length )
                {
                    case 1:
                        return buildOp9( params[0], nodePosInfo );
                    case 2:
                        return buildOp9( params[0], params[1], nodePosInfo );
                    case 3:
                        return buildOp9( params[0], params[1], params[2], nodePosInfo );
                    default:
                        break;
                }

                break;

            case 1030:
                switch( params.length )
                {
                    case 2:
                        return buildOp10( params[0], params[1], nodePosInfo );
                    case 3:
                        return buildOp10( params[0], params[1], params[2], nodePosInfo );
                    default:
                        break;
                }

                break;

            case 1031:
                switch( params.length )
                {
                    case 2:
                        return buildOp11( params[0], params[1], nodePosInfo );
                    case 3:
                        return buildOp11( params[0], params[1], params[2], nodePosInfo );
                    default:
                        break;
                }

                break;

            case 1032:
                switch( params.length )
                {
                    case 2:
                        // The two-argument form passes a null third argument. This selects the
                        // three-argument buildOp12 overload, which leaves the totals slot null
                        // instead of a ConstantNode of 0.
                        return buildOp12( params[0], params[1], null, nodePosInfo );
                    case 3:
                        return buildOp12( params[0], params[1], params[2], nodePosInfo );
                    case 4:
                        return buildOp12( params[0], params[1], params[2], params[3], nodePosInfo );
                    default:
                        break;
                }

                break;

            case 1033:
                switch( params.length )
                {
                    case 1:
                        return buildOp13( params[0], nodePosInfo );
                    case 2:
                        return buildOp13( params[0], params[1], nodePosInfo );
                    case 3:
                        return buildOp13( params[0], params[1], params[2], nodePosInfo );
                    default:
                        break;
                }

                break;

            case 1034:
                switch( params.length )
                {
                    case 2:
                        // Code 1034 has no four-argument form and never passes a group condition.
                        return buildOp14( params[0], params[1], nodePosInfo );
                    case 3:
                        return buildOp14( params[0], params[1], params[2], nodePosInfo );
                    default:
                        break;
                }

                break;

            case 1035:
                switch( params.length )
                {
                    case 2:
                        return buildOp15( params[0], params[1], nodePosInfo );
                    case 3:
                        return buildOp15( params[0], params[1], params[2], nodePosInfo );
                    case 4:
                        return buildOp15( params[0], params[1], params[2], params[3], nodePosInfo );
                    default:
                        break;
                }

                break;

            case 1036:
                switch( params.length )
                {
                    case 2:
                        return buildOp16( params[0], params[1], nodePosInfo );
                    case 3:
                        return buildOp16( params[0], params[1], params[2], nodePosInfo );
                    case 4:
                        return buildOp16( params[0], params[1], params[2], params[3], nodePosInfo );
                    default:
                        break;
                }

                break;

            case 1037:
                switch( params.length )
                {
                    case 1:
                        return buildOp17( params[0], nodePosInfo );
                    case 2:
                        return buildOp17( params[0], params[1], nodePosInfo );
                    case 3:
                        return buildOp17( params[0], params[1], params[2], nodePosInfo );
                    default:
                        break;
                }

                break;

            case 1038:
                switch( params.length )
                {
                    case 2:
                        return buildOp18( params[0], params[1], nodePosInfo );
                    case 3:
                        return buildOp18( params[0], params[1], params[2], nodePosInfo );
                    case 4:
                        return buildOp18( params[0], params[1], params[2], params[3], nodePosInfo );
                    default:
                        break;
                }

                break;

            case 1039:
            case 1040:
            case 1041:
            case 1042:
            case 1043:
            case 1044:

                switch( params.length )
                {
                    case 2:
                        // The six codes share buildOpPair, which turns each into a pair of group
                        // nodes with a mapped sub-function. Any other argument count falls back to
                        // the generic node.
                        return buildOpPair( code, params[0], params[1], nodePosInfo );

                    default:
                        break;
                }

                break;

            case 1092:
                switch( params.length )
                {
                    case 2:
                        // All three forms produce a four-argument FunctionNode 1092. A missing
                        // third argument is filled with a ConstantNode of true and a missing
                        // fourth with a ConstantNode of 0, so arguments a and b give FunctionNode
                        // 1092 with a, b, true and 0.
                        return buildRange( params[0], params[1], nodePosInfo );
                    case 3:
                        return buildRange( params[0], params[1], params[2], nodePosInfo );
                    case 4:
                        return buildRangeNode( params[0], params[1], params[2], params[3], nodePosInfo );
                    default:
                        break;
                }

                break;

            case 1171:
                switch( params.length )
                {
                    case 1:
                        // Code 1171 takes only one argument and builds a group node with function
                        // 19 and no condition.
                        return buildOp19( params[0], nodePosInfo );

                    default:
                        break;
                }

                break;

            default:
                break;
        }
        // A null result tells createFunctionCall to validate the call and build the generic node.
        return null;
    }

    /**
     * The helpers for 0, 2 to 9, 13 and 17 share one pattern. The one-argument form passes a null
     * second argument. The first argument is the grouped expression, the second fills the
     * condition slot and the totals slot gets a ConstantNode of 0. The third argument, when
     * present, is the group condition. The number in the helper's name is the function number
     * handed to buildGroupNode.
     */
    private static Expression buildOp4( Expression p1, SourceLocation nodePosInfo ) throws ReportException
    {
        return buildOp4( p1, null, nodePosInfo );
    }

    private static Expression buildOp4( Expression p1, Expression p2, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 4, p1, null, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), null, nodePosInfo );
    }

    private static Expression buildOp4( Expression p1, Expression p2, Expression p3, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 4, p1, null, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), p3, nodePosInfo );
    }

    private static Expression buildOp5( Expression p1, SourceLocation nodePosInfo ) throws ReportException
    {
        return buildOp5( p1, null, nodePosInfo );
    }

    private static Expression buildOp5( Expression p1, Expression p2, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 5, p1, null, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), null, nodePosInfo );
    }

    private static Expression buildOp5( Expression p1, Expression p2, Expression p3, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 5, p1, null, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), p3, nodePosInfo );
    }

    private static Expression buildOp13( Expression p1, SourceLocation nodePosInfo ) throws ReportException
    {
        return buildOp13( p1, null, nodePosInfo );
    }

    private static Expression buildOp13( Expression p1, Expression p2, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 13, p1, null, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), null, nodePosInfo );
    }

    private static Expression buildOp13( Expression p1, Expression p2, Expression p3, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 13, p1, null, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), p3, nodePosInfo );
    }

    private static Expression buildOp17( Expression p1, SourceLocation nodePosInfo ) throws ReportException
    {
        return buildOp17( p1, null, nodePosInfo );
    }

    private static Expression buildOp17( Expression p1, Expression p2, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 17, p1, null, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), null, nodePosInfo );
    }

    private static Expression buildOp17( Expression p1, Expression p2, Expression p3, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 17, p1, null, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), p3, nodePosInfo );
    }

    /**
     * For 18, 15 and 16 the argument order is shifted. The first argument takes the totals slot,
     * the second is the grouped expression, the third is the condition and the fourth is the group
     * condition. The two-argument form passes null as the condition; for example, buildOp18(a, b)
     * calls buildGroupNode(18, b, null, null, a, null).
     */
    private static Expression buildOp18( Expression p1, Expression p2, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildOp18( p1, p2, null, nodePosInfo );
    }

    private static Expression buildOp18( Expression p1, Expression p2, Expression p3, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 18, p2, null, p3, p1, null, nodePosInfo );
    }

    private static Expression buildOp18(
                                         Expression p1,
                                         Expression p2,
                                         Expression p3,
                                         Expression p4,
                                         SourceLocation nodePosInfo ) throws ReportException
    {
        return buildGroupNode( 18, p2, null, p3, p1, p4, nodePosInfo );
    }

    /**
     * Same argument placement as buildOp18, with function number 15.
     */
    private static Expression buildOp15( Expression p1, Expression p2, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildOp15( p1, p2, null, nodePosInfo );
    }

    private static Expression buildOp15( Expression p1, Expression p2, Expression p3, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 15, p2, null, p3, p1, null, nodePosInfo );
    }

    private static Expression buildOp15(
                                         Expression p1,
                                         Expression p2,
                                         Expression p3,
                                         Expression p4,
                                         SourceLocation nodePosInfo ) throws ReportException
    {
        return buildGroupNode( 15, p2, null, p3, p1, p4, nodePosInfo );
    }

    /**
     * Same argument placement as buildOp18, with function number 16.
     */
    private static Expression buildOp16( Expression p1, Expression p2, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildOp16( p1, p2, null, nodePosInfo );
    }

    private static Expression buildOp16( Expression p1, Expression p2, Expression p3, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 16, p2, null, p3, p1, null, nodePosInfo );
    }

    private static Expression buildOp16(
                                         Expression p1,
                                         Expression p2,
                                         Expression p3,
                                         Expression p4,
                                         SourceLocation nodePosInfo ) throws ReportException
    {
        return buildGroupNode( 16, p2, null, p3, p1, p4, nodePosInfo );
    }

    private static Expression buildOp8( Expression p1, SourceLocation nodePosInfo ) throws ReportException
    {
        return buildOp8( p1, null, nodePosInfo );
    }

    private static Expression buildOp8( Expression p1, Expression p2, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 8, p1, null, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), null, nodePosInfo );
    }

    private static Expression buildOp8( Expression p1, Expression p2, Expression p3, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 8, p1, null, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), p3, nodePosInfo );
    }

    private static Expression buildOp7( Expression p1, SourceLocation nodePosInfo ) throws ReportException
    {
        return buildOp7( p1, null, nodePosInfo );
    }

    private static Expression buildOp7( Expression p1, Expression p2, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 7, p1, null, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), null, nodePosInfo );
    }

    private static Expression buildOp7( Expression p1, Expression p2, Expression p3, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 7, p1, null, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), p3, nodePosInfo );
    }

    private static Expression buildOp3( Expression p1, SourceLocation nodePosInfo ) throws ReportException
    {
        return buildOp3( p1, null, nodePosInfo );
    }

    private static Expression buildOp3( Expression p1, Expression p2, SourceLocation nodePosInfo ) throws ReportException
    {
        return buildGroupNode( 3, p1, null, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), null, nodePosInfo );
    }

    private static Expression buildOp3( Expression p1, Expression p2, Expression p3, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 3, p1, null, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), p3, nodePosInfo );
    }

    private static Expression buildOp0( Expression p1, SourceLocation nodePosInfo ) throws ReportException
    {
        return buildOp0( p1, null, nodePosInfo );
    }

    private static Expression buildOp0( Expression p1, Expression p2, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 0, p1, null, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), null, nodePosInfo );
    }

    private static Expression buildOp0( Expression p1, Expression p2, Expression p3, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 0, p1, null, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), p3, nodePosInfo );
    }

    /**
     * Single-argument form only, with no condition and no group condition.
     */
    private static Expression buildOp19( Expression p1, SourceLocation nodePosInfo ) throws ReportException
    {
        return buildGroupNode( 19, p1, null, null, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), null, nodePosInfo );
    }

    /**
     * Like the shifted helpers but with no group condition. The first argument fills the totals
     * slot, the second is grouped and an optional third is the condition.
     */
    private static Expression buildOp14( Expression p1, Expression p2, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 14, p2, null, null, p1, null, nodePosInfo );
    }

    private static Expression buildOp14( Expression p1, Expression p2, Expression p3, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 14, p2, null, p3, p1, null, nodePosInfo );
    }

    private static Expression buildOp2( Expression p1, SourceLocation nodePosInfo ) throws ReportException
    {
        return buildOp2( p1, null, nodePosInfo );
    }

    private static Expression buildOp2( Expression p1, Expression p2, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 2, p1, null, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), null, nodePosInfo );
    }

    private static Expression buildOp2( Expression p1, Expression p2, Expression p3, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 2, p1, null, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), p3, nodePosInfo );
    }

    private static Expression buildOp6( Expression p1, SourceLocation nodePosInfo ) throws ReportException
    {
        return buildOp6( p1, null, nodePosInfo );
    }

    private static Expression buildOp6( Expression p1, Expression p2, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 6, p1, null, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), null, nodePosInfo );
    }

    private static Expression buildOp6( Expression p1, Expression p2, Expression p3, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 6, p1, null, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), p3, nodePosInfo );
    }

    private static Expression buildOp9( Expression p1, SourceLocation nodePosInfo ) throws ReportException
    {
        return buildOp9( p1, null, nodePosInfo );
    }

    private static Expression buildOp9( Expression p1, Expression p2, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 9, p1, null, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), null, nodePosInfo );
    }

    private static Expression buildOp9( Expression p1, Expression p2, Expression p3, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 9, p1, null, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), p3, nodePosInfo );
    }

    /**
     * Defaults the third argument to true and the fourth to 0. Both ConstantNodes are built with
     * -1 where the group helpers use 6.
     */
    private static Expression buildRange( Expression p1, Expression p2, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildRangeNode( p1, p2, new ConstantNode( Boolean.valueOf( true ), -1, nodePosInfo ), new ConstantNode( Integer.valueOf( 0 ), -1, nodePosInfo ), nodePosInfo );
    }

    /**
     * Only the fourth argument is defaulted, to a ConstantNode of 0.
     */
    private static Expression buildRange( Expression p1, Expression p2, Expression p3, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildRangeNode( p1, p2, p3, new ConstantNode( Integer.valueOf( 0 ), -1, nodePosInfo ), nodePosInfo );
    }

    /**
     * With four arguments, the second argument fills the group-name slot and the totals slot gets
     * a ConstantNode of 0. The fourth argument becomes the group condition.
     */
    private static Expression buildOp12(
                                         Expression p1,
                                         Expression p2,
                                         Expression p3,
                                         Expression p4,
                                         SourceLocation nodePosInfo ) throws ReportException
    {
        return buildGroupNode( 12, p1, p2, p3, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), p4, nodePosInfo );
    }

    /**
     * The three-argument form stores no totals value and no group condition.
     */
    private static Expression buildOp12( Expression p1, Expression p2, Expression p3, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 12, p1, p2, p3, null, null, nodePosInfo );
    }

    /**
     * Functions 11 and 10 always pass the second argument into the group-name slot and never set
     * totals or a group condition; the optional third argument is the condition.
     */
    private static Expression buildOp11( Expression p1, Expression p2, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 11, p1, p2, null, null, null, nodePosInfo );
    }

    private static Expression buildOp11( Expression p1, Expression p2, Expression p3, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 11, p1, p2, p3, null, null, nodePosInfo );
    }

    private static Expression buildOp10( Expression p1, Expression p2, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 10, p1, p2, null, null, null, nodePosInfo );
    }

    private static Expression buildOp10( Expression p1, Expression p2, Expression p3, SourceLocation nodePosInfo )
        throws ReportException
    {
        return buildGroupNode( 10, p1, p2, p3, null, null, nodePosInfo );
    }

    /**
     * Range nodes are a plain FunctionNode 1092 with four arguments; no group handling is
     * involved.
     */
    private static Expression buildRangeNode(
                                             Expression p1,
                                             Expression p2,
                                             Expression p3,
                                             Expression p4,
                                             SourceLocation nodePosInfo ) throws ReportException
    {
        return new FunctionNode( 1092, new Expression[] { p1, p2, p3, p4 }, nodePosInfo );
    }

    /**
     * Builds the node for one group-aware call. p1 is the grouped expression, p2 an optional
     * group-name argument and p3 an optional condition. totalsOnly is the value stored with the
     * node, and groupCondition is an optional constant naming a group condition. Returns null only
     * when p1 is null, and throws when the group condition or the use of p3 is invalid.
     */
    private static Expression buildGroupNode(
                                              int function,
                                              Expression p1,
                                              Expression p2,
                                              Expression p3,
                                              Expression totalsOnly,
                                              Expression groupCondition,
                                              SourceLocation nodePosInfo ) throws ReportException
    {
        // A missing grouped expression makes this method, and through it buildBuiltIn, return null
        // so that the generic path takes over.
        if( p1 == null )
        {
            return null;
        }
        // -1 means no group condition and is handed to the FieldNode when none is given.
        int condition = -1;
        if( groupCondition != null )
        {
            // Only a constant can name a group condition; any other expression raises
            // UnknownGroupCondition with its text. The check runs before any node is built, so an
            // invalid condition fails even on branches that later do not use the value.
            if( groupCondition instanceof ConstantNode )
            {
                condition = FunctionResolver.toGroupCondition( (ConstantNode)groupCondition );
            }
            else
            {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.UnknownGroupCondition, groupCondition.toString() );
            }
        }
        if( p2 == null )
        {
            // Without a group-name argument, a FieldNode operand is folded into a single FieldNode
            // that carries the group, condition, function number and totals value.
            if( p1 instanceof FieldNode )
            {
                String groupName = ((FieldNode)p1).getValue().toString();
                // Names starting with "?" skip the folding. The field and the totals value become
                // the arguments of a plain FunctionNode for the function number, and p3 and the
                // parsed condition are not used.
                if( groupName.startsWith( "?" ) )
                {
                    return new FunctionNode( new Expression[] { p1, totalsOnly }, nodePosInfo, function );
                }
                // The condition is kept as text: the value of a FieldNode, otherwise the
                // expression's own string form. For example, a FieldNode p3 with value "x" gives
                // condField "x".
                String condField = null;
                if( p3 != null )
                {
                    if( p3 instanceof FieldNode )
                    {
                        condField = ((FieldNode)p3).getValue().toString();
                    }
                    else
                    {
                        condField = p3.toString();
                    }
                }
                // The field's own location is used when it is a ChildNode, so later errors point
                // at the field rather than the whole call.
                SourceLocation location = p1 instanceof ChildNode ? ((ChildNode)p1).getLocation() : nodePosInfo;
                // Example: buildOp0 on a field with value "f" and condition field "g" gives
                // FunctionNode 1020 wrapping a FieldNode with "f", no group name, condition "g",
                // function 0, a totals value of 0 and condition -1.
                return new FunctionNode( 1020, new Expression[] { new FieldNode( groupName, null, condField, function, location, totalsOnly, condition ) }, nodePosInfo );

            }
            // A non-field operand cannot carry a condition, so any p3 is rejected at p3's
            // location.
            if( p3 != null )
            {
                SourceLocation location = p3 instanceof ChildNode ? ((ChildNode)p3).getLocation() : nodePosInfo;
                throw FormulaException.create( ReportErrorCode.GroupNameOrNthNotAllowedHere, location );
            }
            // A non-field operand without a condition becomes, together with the totals value, the
            // arguments of a FunctionNode for the function number.
            return new FunctionNode( new Expression[] { p1, totalsOnly }, nodePosInfo, function );
        }
        // With a group-name argument, both operands must be fields to be folded. The first gives
        // the field and the second gives the group name.
        if( p1 instanceof FieldNode && p2 instanceof FieldNode )
        {
            String groupField = ((FieldNode)p1).getValue().toString();
            String groupName = ((FieldNode)p2).getValue().toString();
            String condField = null;
            if( p3 != null )
            {
                if( p3 instanceof FieldNode )
                {
                    condField = ((FieldNode)p3).getValue().toString();
                }
                else
                {
                    condField = p3.toString();
                }
            }
            // Unlike the single-operand case, this uses the call's location and does not store the
            // totals value; the parsed condition is stored.
            return new FunctionNode( 1020, new Expression[] { new FieldNode( groupField, groupName, condField, function, nodePosInfo, null, condition ) }, nodePosInfo );
        }
        // Mixed or non-field operands that come with a group name cannot take a condition either.
        if( p3 != null )
        {
            SourceLocation location = p3 instanceof ChildNode ? ((ChildNode)p3).getLocation() : nodePosInfo;
            throw FormulaException.create( ReportErrorCode.GroupNameOrNthNotAllowedHere, location );
        }
        // The generic form keeps both operands and appends a fresh ConstantNode of 0. totalsOnly
        // and the parsed condition are not used.
        return new FunctionNode( new Expression[] { p1, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ) }, nodePosInfo, function );
    }

    /**
     * Builds the node for codes 1039 to 1044 from two group calls on the same operand, one with p2
     * as the condition and one without. Both become the arguments of a FunctionNode carrying the
     * original code.
     */
    private static Expression buildOpPair( int function, Expression p1, Expression p2, SourceLocation nodePosInfo )
        throws ReportException
    {
        // Sub-function numbers by code: 1039 maps to 0, 1040 to 1, 1041 to 4, 1042 to 5, 1043 to 6
        // and 1044 to 9. The default keeps 0, but buildBuiltIn calls this method only with the six
        // listed codes.
        int subFunction = 0;
        switch( function )
        {
            case 1039:
                subFunction = 0;
                break;
            case 1040:
                subFunction = 1;
                break;
            case 1041:
                subFunction = 4;
                break;
            case 1042:
                subFunction = 5;
                break;
            case 1043:
                subFunction = 6;
                break;
            case 1044:
                subFunction = 9;
                break;
            default:
                break;
        }
        // A second argument that is a FunctionNode with id 1331 is rejected with AbuseOfGroupName
        // at its location before any node is built.
        if( p2 instanceof FunctionNode && ((FunctionNode)p2).getFunctionId() == 1331 )
        {
            throw FormulaException.create( ReportErrorCode.AbuseOfGroupName, ((ChildNode)p2).getLocation() );
        }
        // Example: code 1041 with field a and condition b builds f1 as group function 4 of a with
        // condition b, and f2 as group function 4 of a with no condition. It then returns
        // FunctionNode 1041 with f1 and f2.
        Expression f1 = buildGroupNode( subFunction, p1, null, p2, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), null, nodePosInfo );
        Expression f2 = buildGroupNode( subFunction, p1, null, null, new ConstantNode( Integer.valueOf( 0 ), 6, nodePosInfo ), null, nodePosInfo );
        // Either part can be null only when p1 is null, since that is buildGroupNode's only null
        // return; the caller then falls back to the generic node.
        if( f1 != null && f2 != null )
        {
            return new FunctionNode( function, new Expression[] { f1, f2 }, nodePosInfo );
        }
        return null;
    }

    /**
     * Resolves the name of a group condition to its numeric value.
     */
    private static int toGroupCondition( ConstantNode groupCondition ) throws ReportException
    {
        int condition = -1;
        if( groupCondition != null && groupCondition.toString() != null )
        {
            // The constant's string form is lower-cased with the default locale and trimmed before
            // the lookup, so case and surrounding spaces do not matter.
            String name = groupCondition.toString().toLowerCase().trim();
            // optionValues must map each known name to an Integer; the cast below throws
            // ClassCastException for any other value type.
            Object val = FunctionRegistry.optionValues.get( name );
            if( val == null )
            {
                // An unknown name throws with the constant's location instead of returning -1.
                throw FormulaException.create( ReportErrorCode.UnknownGroupCondition, groupCondition.getLocation(), groupCondition );
            }
            condition = ((Integer)val).intValue();
        }
        // -1 is returned only for a null constant or a null string form, and buildGroupNode never
        // passes a null constant.
        return condition;
    }

    /**
     * Handle produced by findFunction and consumed by createFunctionCall. It has no setters, so
     * each reference keeps what its constructor set. Only the member matching kind is set; the
     * others keep their defaults of 0 or null.
     */
    public static class FunctionRef
    {
        private final FunctionKind          kind;

        /**
         * Meaningful only for buildIn; it stays 0 for the other kinds.
         */
        private int                         code;

        private DefaultUserFunction         userFunction;

        private List<FunctionSignature>     javaFunctions;

        public FunctionRef( int code )
        {
            this.kind = FunctionKind.buildIn;
            this.code = code;
        }

        public FunctionRef( DefaultUserFunction userFunction )
        {
            this.kind = FunctionKind.userFunction;
            this.userFunction = userFunction;
        }

        /**
         * The flag decides between userConstant and userJavaFunction; the list itself is stored as
         * given.
         */
        public FunctionRef( List<FunctionSignature> javaFunctions, boolean constant )
        {
            this.kind = constant ? FunctionKind.userConstant : FunctionKind.userJavaFunction;
            this.javaFunctions = javaFunctions;
        }

        public FunctionKind getKind()
        {
            return kind;
        }

        public int getCode()
        {
            return code;
        }

        public DefaultUserFunction getUserFunction()
        {
            return userFunction;
        }

        public List<FunctionSignature> getJavaFunctions()
        {
            return javaFunctions;
        }
    }

}
