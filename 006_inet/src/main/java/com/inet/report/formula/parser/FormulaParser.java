/*
 * Turns formula identifiers into symbols, and a resolved symbol plus its arguments into an
 * Evaluable tree node. resolveIdentifier tries, in order, the built-in code table, the host's user
 * functions, the host's Java methods and then its Java fields. buildEvaluable then switches on the
 * symbol kind: built-in codes below 2000 become function calls, 2000 to 2499 become constants, and
 * 2500 and up are the keywords registered in the static block. For a fixed set of codes,
 * buildFunctionCall rewrites the call through small builder methods that reorder arguments and
 * fill in defaults before buildOperation creates summary-style nodes. The only instance state is
 * the FormulaHost given to the constructor; it may be null, and then lookup is limited to
 * built-ins.
 */
package com.inet.report.formula.parser;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaHost;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.BuiltInFunctionCall;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.ast.JavaFunctionCall;
import com.inet.report.formula.ast.PositionedNode;
import com.inet.report.formula.ast.SummaryNode;
import com.inet.report.formula.ast.TimeDependentNode;
import com.inet.report.formula.ast.UserFunctionCall;
import com.inet.report.formula.javafunctions.Signature;
import com.inet.report.formula.userfunctions.UserFunctionDefinition;
import com.inet.report.i18n.ReportErrorCode;

import java.util.List;
import java.util.Locale;

/**
 * Resolves identifiers and builds the formula expressions for function calls.
 */
public class FormulaParser {

    static {
        // Registers the eight keywords under codes 2500 to 2507 so that resolveIdentifier finds
        // them. The keys are lower case because lookup lowercases the name first. buildEvaluable's
        // switch for codes of 2500 and above handles exactly these codes, so a new keyword needs
        // an entry here and a case there.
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
     * Type of symbol.
     */
    public enum SymbolKind {
        /**
         * Each constant matches one constructor: buildIn comes from the int constructor,
         * userFunction from the UserFunctionDefinition constructor, and userJavaFunction or
         * userConstant from the signature-list constructor, chosen by its flag.
         */
        buildIn, userFunction, userJavaFunction, userConstant
    }

    /**
     * A resolved identifier symbol.
     */
    public static class ResolvedSymbol {

        /**
         * Set by every constructor and decides which of the other fields holds data; the fields
         * not used by that kind keep their defaults of 0 or null.
         */
        private final SymbolKind kind;

        /**
         * Meaningful only for buildIn symbols; for every other kind it stays 0, which
         * buildEvaluable never reads.
         */
        private int code;

        private UserFunctionDefinition userFunction;

        /**
         * Filled only for userJavaFunction and userConstant; resolveIdentifier only passes a
         * non-empty list here.
         */
        private List<Signature> signatures;

        /**
         * Create a build int function symbol.
         * 
         * @param code the built in code
         */
        public ResolvedSymbol( int code ) {
            this.kind = SymbolKind.buildIn;
            this.code = code;
        }

        /**
         * Created a user function symbol
         * 
         * @param userFunction the user function
         */
        public ResolvedSymbol( UserFunctionDefinition userFunction ) {
            this.kind = SymbolKind.userFunction;
            this.userFunction = userFunction;
        }

        /**
         * Created a java function or constant symbol
         * 
         * @param signatures the function or constant signatures
         * @param isConstant true if and only if the symbol is a constant
         */
        public ResolvedSymbol( List<Signature> signatures, boolean isConstant ) {
            // Methods and fields share this constructor and differ only in the flag, so a Java
            // field becomes userConstant and a Java method becomes userJavaFunction.
            this.kind = isConstant ? SymbolKind.userConstant : SymbolKind.userJavaFunction;
            this.signatures = signatures;
        }

        /**
         * @return {@link SymbolKind}
         */
        public SymbolKind getKind() {
            return kind;
        }

        /**
         * @return the function code
         */
        public int getCode() {
            return code;
        }

        /**
         * @return the user function
         */
        public UserFunctionDefinition getUserFunction() {
            return userFunction;
        }

        /**
         * @return the function or constant signature list
         */
        public List<Signature> getSignatures() {
            return signatures;
        }

    }

    /**
     * May be null. Every use in this class checks for null first, and a null host leaves only
     * built-in symbols resolvable and skips the host registration in buildEvaluable.
     */
    private final FormulaHost formulaContext;

    /**
     * Create a new instance.
     * 
     * @param formulaContext FormulaContext for report
     */
    public FormulaParser( FormulaHost formulaContext ) {
        this.formulaContext = formulaContext;
    }

    /**
     * Resolves the identifier to a symbol.
     * 
     * @param name the name of the identifier
     * @return the symbol or null
     */
    public ResolvedSymbol resolveIdentifier( String name ) {
        // Lowercased with Locale.ROOT, so "MakeArray" finds the "makearray" entry whatever the
        // default locale is. A negative code means the name is not built in. Because this check
        // runs first, a built-in name hides any user or Java function with the same name.
        int code = SignaturesAndMapping.getSymbolForIdentifier( name.toLowerCase( Locale.ROOT ) );
        if( code >= 0 ) {
            return new ResolvedSymbol( code );
        }
        UserFunctionDefinition userFunction;
        // User functions are looked up with the name as written, not the lowercased form used for
        // built-ins.
        userFunction = formulaContext != null ? formulaContext.getUserFunction( name ) : null;
        if( userFunction != null ) {
            return new ResolvedSymbol( userFunction );
        }
        // could be a Java method
        if( formulaContext != null && formulaContext.getJavaFunctions() != null ) {
            List<Signature> javaMethods = formulaContext.getJavaFunctions().getMethods( name );
            if( javaMethods != null && javaMethods.size() > 0 )
                return new ResolvedSymbol( javaMethods, false );
        }
        // could be a Java field
        if( formulaContext != null && formulaContext.getJavaFunctions() != null ) {
            List<Signature> javaFields = formulaContext.getJavaFunctions().getFields( name );
            if( javaFields != null && javaFields.size() > 0 )
                return new ResolvedSymbol( javaFields, true );
        }
        // Null means the name matched nothing; the caller decides how to report it.
        return null;
    }

    /**
     * Build a formula expression for the function call.
     * 
     * @param symbol the symbol
     * @param operands the function arguments
     * @param token the actual token of the identifier (report error)
     * @return the completed formula expression
     * @throws ReportException any exception on error
     */
    public Evaluable buildEvaluable( ResolvedSymbol symbol, Evaluable[] operands, Token token )
            throws ReportException {
        // Any kind or code this switch does not handle falls through to the null return at the
        // end.
        switch( symbol.getKind() ) {
        case buildIn: {
            int code = symbol.getCode();
            // Before the node is built, the host is given the first argument for code 1333 and the
            // second for code 1341. This runs only when the host and that argument exist; a
            // missing argument is skipped silently.
            if( formulaContext != null ) {
                switch( code ) {
                case 1333:
                    if( operands != null && operands.length > 0 && operands[0] != null ) {
                        formulaContext.addEvaluable( operands[0] );
                    }
                    break;
                case 1341:
                    if( operands != null && operands.length > 1 && operands[1] != null ) {
                        formulaContext.addEvaluable( operands[1] );
                    }
                    break;
                }
            }
            // Codes below 2500 are split by a second threshold: below 2000 is a function, 2000 to
            // 2499 a constant. A non-null operands array, even an empty one, counts as an argument
            // list, so a constant written with parentheses is rejected.
            if( code < 2500 ) {
                if( operands != null ) {
                    if( code < 2000 ) {
                        // buildFunctionCall returns null when it has no rewrite for this code and
                        // argument count. Example: code 1020 with four arguments matches none of
                        // its cases 1 to 3, so the parameter count is checked and a plain
                        // BuiltInFunctionCall is built.
                        Evaluable funcNode = buildFunctionCall( code, operands, token.getPosition() );
                        if( funcNode == null ) {
                            // check the parameter count of a build in function
                            SignaturesAndMapping.checkParameterCount( code, operands.length, token );
                            funcNode = new BuiltInFunctionCall( code, operands, token.getPosition() );
                        }
                        return funcNode;
                    }
                    // no parameter count for constants allowed
                    throw FormulaParserException.create( ReportErrorCode.ConstantWithParams, false, token,
                            new Object[] { token.getText() } );
                }
                // Here operands is null, meaning the function name was used with no argument list.
                // It is validated as a call with zero arguments and built with an empty array
                // rather than null.
                if( code < 2000 ) {
                    // parameter count (0) required
                    SignaturesAndMapping.checkParameterCount( code, 0, token );
                    return new BuiltInFunctionCall( code, new Evaluable[0], token.getPosition() );
                }
                // A constant used without an argument list becomes a Constant node that carries
                // only its code and position.
                return new Constant( code, token.getPosition() );
            }
            switch( code ) {
            // makearray, array
            case 2500:
            case 2501:
                // makearray and array keep the arguments as given. The array is null when the
                // keyword was written without parentheses.
                return new Constant( operands, token.getPosition() );

            // beforereadingrecords, whilereadingrecords, whileprintingrecords
            case 2502:
                return new TimeDependentNode( 0 );
            case 2503:
                return new TimeDependentNode( 1 );
            case 2504:
                return new TimeDependentNode( 2 );

            // evaluateafter
            case 2505:
                // evaluateafter needs exactly one argument: a SummaryNode whose value is a String
                // starting with "@". That node is marked and returned itself, so no wrapper node
                // is added to the tree. Anything else throws FormulaReferenceRequired.
                if( operands != null && operands.length == 1 && (operands[0] instanceof SummaryNode)
                        && ((SummaryNode)operands[0]).getValue() instanceof String
                        && ((String)((SummaryNode)operands[0]).getValue()).startsWith( "@" ) ) {
                    ((SummaryNode)operands[0]).markEvaluateAfter();
                    return operands[0];
                }
                throw FormulaParserException.create( ReportErrorCode.FormulaReferenceRequired, false, token,
                        new Object[] {} );
            // currentfieldvalue
            case 2506:
                // currentfieldvalue maps to built-in code 1507 with null operands, so any
                // arguments written are dropped. defaultattribute below does the same with code
                // 1508.
                return new BuiltInFunctionCall( 1507, null, token.getPosition() );
            // defaultattribute
            case 2507:
                return new BuiltInFunctionCall( 1508, null, token.getPosition() );
            }
        }
            // Reached only by a built-in code of 2500 or more that the keyword switch does not
            // list; the method then returns null.
            break;
        case userFunction:
            // The operands are passed through unchanged and may be null when the function was used
            // without parentheses.
            return new UserFunctionCall( symbol.getUserFunction(), operands, token.getPosition() );
        case userConstant:
        // Constants and Java methods both produce a JavaFunctionCall; only the signature list
        // given to the node differs.
        case userJavaFunction: {
            List<Signature> signatures = symbol.getSignatures();
            if( signatures != null ) {
                return new JavaFunctionCall( signatures, operands, token.getPosition() );
            }
        }
            break;
        }
        // Null tells the caller no node could be built for this symbol.
        return null;
    }

    /**
     * Dispatches on the code and then on the argument count, and returns null for any pair not
     * listed so that buildEvaluable uses its generic path. The caller only invokes this with a
     * non-null operands array. Most helpers differ only in the first number they pass to
     * buildOperation. Example: code 1026 with two arguments calls buildBinary, which calls
     * buildOperation(4, a0, null, a1, constant 0, null, pos).
     */
    private static Evaluable buildFunctionCall( int code, Evaluable[] parameters, SourcePosition pos )
            throws ReportException {
        // A local alias only; the array is indexed but not changed.
        Evaluable[] operands = parameters;
        switch( code ) {
        // Codes 1020 to 1029, 1033 and 1037 share one pattern: one, two or three arguments become
        // operand0, then operand2, then the group condition. They pass buildOperation the numbers
        // 0, 1, 3, 8, 2, 7, 4, 5, 6, 9, 13 and 17 in that order.
        case 1020:
            switch( operands.length ) {
            case 1:
                return buildUnary8( operands[0], pos );
            case 2:
                return buildBinary11( operands[0], operands[1], pos );
            case 3:
                return buildTernary11( operands[0], operands[1], operands[2], pos );
            }
            break;
        case 1021:
            switch( operands.length ) {
            case 1:
                // Code 1021 is built inline rather than through a helper, with function number 1
                // and the same default constant 0 in the operand3 slot.
                return buildOperation( 1, operands[0], null, null, new Constant( Integer.valueOf( 0 ), 6, pos ), null,
                        pos );
            case 2:
                return buildOperation( 1, operands[0], null, operands[1], new Constant( Integer.valueOf( 0 ), 6, pos ),
                        null, pos );
            case 3:
                return buildOperation( 1, operands[0], null, operands[1], new Constant( Integer.valueOf( 0 ), 6, pos ),
                        operands[2], pos );
            }
            break;
        case 1022:
            switch( operands.length ) {
            case 1:
                return buildUnary7( operands[0], pos );
            case 2:
                return buildBinary10( operands[0], operands[1], pos );
            case 3:
                return buildTernary10( operands[0], operands[1], operands[2], pos );
            }
            break;
        case 1023:
            switch( operands.length ) {
            case 1:
                return buildUnary5( operands[0], pos );
            case 2:
                return buildBinary8( operands[0], operands[1], pos );
            case 3:
                return buildTernary8( operands[0], operands[1], operands[2], pos );
            }
            break;
        case 1024:
            switch( operands.length ) {
            case 1:
                return buildUnary10( operands[0], pos );
            case 2:
                return buildBinary13( operands[0], operands[1], pos );
            case 3:
                return buildTernary13( operands[0], operands[1], operands[2], pos );
            }
            break;
        case 1025:
            switch( operands.length ) {
            case 1:
                return buildUnary6( operands[0], pos );
            case 2:
                return buildBinary9( operands[0], operands[1], pos );
            case 3:
                return buildTernary9( operands[0], operands[1], operands[2], pos );
            }
            break;
        case 1026:
            switch( operands.length ) {
            case 1:
                return buildUnary( operands[0], pos );
            case 2:
                return buildBinary( operands[0], operands[1], pos );
            case 3:
                return buildTernary( operands[0], operands[1], operands[2], pos );
            }
            break;
        case 1027:
            switch( operands.length ) {
            case 1:
                return buildUnary2( operands[0], pos );
            case 2:
                return buildBinary2( operands[0], operands[1], pos );
            case 3:
                return buildTernary2( operands[0], operands[1], operands[2], pos );
            }
            break;
        case 1028:
            switch( operands.length ) {
            case 1:
                return buildUnary11( operands[0], pos );
            case 2:
                return buildBinary16( operands[0], operands[1], pos );
            case 3:
                return buildTernary17( operands[0], operands[1], operands[2], pos );
            }
            break;
        case 1029:
            switch( operands.length ) {
            case 1:
                return buildUnary12( operands[0], pos );
            case 2:
                return buildBinary17( operands[0], operands[1], pos );
            case 3:
                return buildTernary18( operands[0], operands[1], operands[2], pos );
            }
            break;
        case 1030:
            switch( operands.length ) {
            // Codes 1030 and 1031 need at least two arguments and place the second one in
            // operand1. That selects the two-operand branch of buildOperation, which builds a row
            // and column SummaryNode when both are SummaryNodes.
            case 2:
                return buildBinary15( operands[0], operands[1], pos );
            case 3:
                return buildTernary16( operands[0], operands[1], operands[2], pos );
            }
            break;
        case 1031:
            switch( operands.length ) {
            case 2:
                return buildBinary14( operands[0], operands[1], pos );
            case 3:
                return buildTernary15( operands[0], operands[1], operands[2], pos );
            }
            break;
        case 1032:
            switch( operands.length ) {
            case 2:
                // With two arguments the third slot is passed as null. With four, buildQuaternary5
                // also adds a default constant 0 and uses the fourth argument as the group
                // condition.
                return buildTernary14( operands[0], operands[1], null, pos );
            case 3:
                return buildTernary14( operands[0], operands[1], operands[2], pos );
            case 4:
                return buildQuaternary5( operands[0], operands[1], operands[2], operands[3], pos );
            }
            break;
        case 1033:
            switch( operands.length ) {
            case 1:
                return buildUnary3( operands[0], pos );
            case 2:
                return buildBinary3( operands[0], operands[1], pos );
            case 3:
                return buildTernary3( operands[0], operands[1], operands[2], pos );
            }
            break;
        case 1034:
            switch( operands.length ) {
            case 2:
                return buildBinary12( operands[0], operands[1], pos );
            case 3:
                return buildTernary12( operands[0], operands[1], operands[2], pos );
            }
            break;
        // For codes 1034, 1035, 1036 and 1038 the first argument moves to the operand3 slot and
        // the rest shift left. Example: code 1038 with (a, b, c) becomes buildOperation(18, b,
        // null, c, a, null).
        case 1035:
            switch( operands.length ) {
            case 2:
                return buildBinary6( operands[0], operands[1], pos );
            case 3:
                return buildTernary6( operands[0], operands[1], operands[2], pos );
            case 4:
                return buildQuaternary2( operands[0], operands[1], operands[2], operands[3], pos );
            }
            break;
        case 1036:
            switch( operands.length ) {
            case 2:
                return buildBinary7( operands[0], operands[1], pos );
            case 3:
                return buildTernary7( operands[0], operands[1], operands[2], pos );
            case 4:
                return buildQuaternary3( operands[0], operands[1], operands[2], operands[3], pos );
            }
            break;
        case 1037:
            switch( operands.length ) {
            case 1:
                return buildUnary4( operands[0], pos );
            case 2:
                return buildBinary4( operands[0], operands[1], pos );
            case 3:
                return buildTernary4( operands[0], operands[1], operands[2], pos );
            }
            break;
        case 1038:
            switch( operands.length ) {
            case 2:
                return buildBinary5( operands[0], operands[1], pos );
            case 3:
                return buildTernary5( operands[0], operands[1], operands[2], pos );
            case 4:
                return buildQuaternary( operands[0], operands[1], operands[2], operands[3], pos );
            }
            break;
        // Six codes share buildGroupOperation and accept exactly two arguments; any other count
        // returns null and falls back to the generic path.
        case 1039:
        case 1040:
        case 1041:
        case 1042:
        case 1043:
        case 1044:
            switch( operands.length ) {
            case 2:
                return buildGroupOperation( code, operands[0], operands[1], pos );
            }
            break;
        // Code 1092 always stays a BuiltInFunctionCall with code 1092 and four arguments. A
        // missing third argument becomes Boolean.TRUE, and a missing fourth becomes integer 0.
        case 1092:
            switch( operands.length ) {
            case 2:
                return buildBinary18( operands[0], operands[1], pos );
            case 3:
                return buildTernary19( operands[0], operands[1], operands[2], pos );
            case 4:
                return buildQuaternary4( operands[0], operands[1], operands[2], operands[3], pos );
            }
            break;
        // Code 1171 is rewritten only for a single argument.
        case 1171:
            switch( operands.length ) {
            case 1:
                return buildUnary9( operands[0], pos );
            }
            break;
        }
        return null;
    }

    /**
     * Each unary helper delegates to its binary form with a null second argument, so operand2
     * stays null and no group name is set.
     */
    private static Evaluable buildUnary( Evaluable operand0, SourcePosition pos ) throws ReportException {
        return buildBinary( operand0, null, pos );
    }

    private static Evaluable buildBinary( Evaluable operand0, Evaluable operand1, SourcePosition pos )
            throws ReportException {
        // The default operand3 is an integer constant 0 with the same position as the call. A null
        // operand4 means no group condition.
        return buildOperation( 4, operand0, null, operand1, new Constant( Integer.valueOf( 0 ), 6, pos ), null,
                pos );
    }

    /**
     * Each ternary helper passes the third argument as operand4, which buildOperation requires to
     * be a Constant that names a known group condition.
     */
    private static Evaluable buildTernary( Evaluable operand0, Evaluable operand1, Evaluable operand2, SourcePosition pos )
            throws ReportException {
        return buildOperation( 4, operand0, null, operand1, new Constant( Integer.valueOf( 0 ), 6, pos ),
                operand2, pos );
    }

    private static Evaluable buildUnary2( Evaluable operand0, SourcePosition pos ) throws ReportException {
        return buildBinary2( operand0, null, pos );
    }

    private static Evaluable buildBinary2( Evaluable operand0, Evaluable operand1, SourcePosition pos )
            throws ReportException {
        return buildOperation( 5, operand0, null, operand1, new Constant( Integer.valueOf( 0 ), 6, pos ), null,
                pos );
    }

    private static Evaluable buildTernary2( Evaluable operand0, Evaluable operand1, Evaluable operand2, SourcePosition pos )
            throws ReportException {
        return buildOperation( 5, operand0, null, operand1, new Constant( Integer.valueOf( 0 ), 6, pos ),
                operand2, pos );
    }

    private static Evaluable buildUnary3( Evaluable operand0, SourcePosition pos ) throws ReportException {
        return buildBinary3( operand0, null, pos );
    }

    private static Evaluable buildBinary3( Evaluable operand0, Evaluable operand1, SourcePosition pos )
            throws ReportException {
        return buildOperation( 13, operand0, null, operand1, new Constant( Integer.valueOf( 0 ), 6, pos ), null,
                pos );
    }

    private static Evaluable buildTernary3( Evaluable operand0, Evaluable operand1, Evaluable operand2, SourcePosition pos )
            throws ReportException {
        return buildOperation( 13, operand0, null, operand1, new Constant( Integer.valueOf( 0 ), 6, pos ),
                operand2, pos );
    }

    private static Evaluable buildUnary4( Evaluable operand0, SourcePosition pos ) throws ReportException {
        return buildBinary4( operand0, null, pos );
    }

    private static Evaluable buildBinary4( Evaluable operand0, Evaluable operand1, SourcePosition pos )
            throws ReportException {
        return buildOperation( 17, operand0, null, operand1, new Constant( Integer.valueOf( 0 ), 6, pos ), null,
                pos );
    }

    private static Evaluable buildTernary4( Evaluable operand0, Evaluable operand1, Evaluable operand2, SourcePosition pos )
            throws ReportException {
        return buildOperation( 17, operand0, null, operand1, new Constant( Integer.valueOf( 0 ), 6, pos ),
                operand2, pos );
    }

    private static Evaluable buildBinary5( Evaluable operand0, Evaluable operand1, SourcePosition pos )
            throws ReportException {
        return buildTernary5( operand0, operand1, null, pos );
    }

    private static Evaluable buildTernary5( Evaluable operand0, Evaluable operand1, Evaluable operand2, SourcePosition pos )
            throws ReportException {
        // The argument order is rearranged: the second argument becomes the summarized operand,
        // the third becomes the group, and the first is placed in the operand3 slot instead of the
        // default constant.
        return buildOperation( 18, operand1, null, operand2, operand0, null, pos );
    }

    private static Evaluable buildQuaternary( Evaluable operand0, Evaluable operand1, Evaluable operand2, Evaluable operand3,
            SourcePosition pos ) throws ReportException {
        // The four-argument form adds the fourth argument as the group condition; the slot mapping
        // is otherwise as in buildTernary5.
        return buildOperation( 18, operand1, null, operand2, operand0, operand3, pos );
    }

    private static Evaluable buildBinary6( Evaluable operand0, Evaluable operand1, SourcePosition pos )
            throws ReportException {
        return buildTernary6( operand0, operand1, null, pos );
    }

    private static Evaluable buildTernary6( Evaluable operand0, Evaluable operand1, Evaluable operand2, SourcePosition pos )
            throws ReportException {
        // Same reordering as buildTernary5, with function number 15.
        return buildOperation( 15, operand1, null, operand2, operand0, null, pos );
    }

    private static Evaluable buildQuaternary2( Evaluable operand0, Evaluable operand1, Evaluable operand2, Evaluable operand3,
            SourcePosition pos ) throws ReportException {
        return buildOperation( 15, operand1, null, operand2, operand0, operand3, pos );
    }

    private static Evaluable buildBinary7( Evaluable operand0, Evaluable operand1, SourcePosition pos )
            throws ReportException {
        return buildTernary7( operand0, operand1, null, pos );
    }

    private static Evaluable buildTernary7( Evaluable operand0, Evaluable operand1, Evaluable operand2, SourcePosition pos )
            throws ReportException {
        // Same reordering as buildTernary5, with function number 16.
        return buildOperation( 16, operand1, null, operand2, operand0, null, pos );
    }

    private static Evaluable buildQuaternary3( Evaluable operand0, Evaluable operand1, Evaluable operand2, Evaluable operand3,
            SourcePosition pos ) throws ReportException {
        return buildOperation( 16, operand1, null, operand2, operand0, operand3, pos );
    }

    private static Evaluable buildUnary5( Evaluable operand0, SourcePosition pos ) throws ReportException {
        return buildBinary8( operand0, null, pos );
    }

    private static Evaluable buildBinary8( Evaluable operand0, Evaluable operand1, SourcePosition pos )
            throws ReportException {
        return buildOperation( 8, operand0, null, operand1, new Constant( Integer.valueOf( 0 ), 6, pos ),
                null, pos );
    }

    private static Evaluable buildTernary8( Evaluable operand0, Evaluable operand1, Evaluable operand2, SourcePosition pos )
            throws ReportException {
        return buildOperation( 8, operand0, null, operand1, new Constant( Integer.valueOf( 0 ), 6, pos ),
                operand2, pos );
    }

    private static Evaluable buildUnary6( Evaluable operand0, SourcePosition pos ) throws ReportException {
        return buildBinary9( operand0, null, pos );
    }

    private static Evaluable buildBinary9( Evaluable operand0, Evaluable operand1, SourcePosition pos )
            throws ReportException {
        return buildOperation( 7, operand0, null, operand1, new Constant( Integer.valueOf( 0 ), 6, pos ),
                null, pos );
    }

    private static Evaluable buildTernary9( Evaluable operand0, Evaluable operand1, Evaluable operand2, SourcePosition pos )
            throws ReportException {
        return buildOperation( 7, operand0, null, operand1, new Constant( Integer.valueOf( 0 ), 6, pos ),
                operand2, pos );
    }

    private static Evaluable buildUnary7( Evaluable operand0, SourcePosition pos ) throws ReportException {
        return buildBinary10( operand0, null, pos );
    }

    private static Evaluable buildBinary10( Evaluable operand0, Evaluable operand1, SourcePosition pos )
            throws ReportException {
        return buildOperation( 3, operand0, null, operand1, new Constant( Integer.valueOf( 0 ), 6, pos ), null,
                pos );
    }

    private static Evaluable buildTernary10( Evaluable operand0, Evaluable operand1, Evaluable operand2, SourcePosition pos )
            throws ReportException {
        return buildOperation( 3, operand0, null, operand1, new Constant( Integer.valueOf( 0 ), 6, pos ),
                operand2, pos );
    }

    private static Evaluable buildUnary8( Evaluable operand0, SourcePosition pos ) throws ReportException {
        return buildBinary11( operand0, null, pos );
    }

    private static Evaluable buildBinary11( Evaluable operand0, Evaluable operand1, SourcePosition pos )
            throws ReportException {
        return buildOperation( 0, operand0, null, operand1, new Constant( Integer.valueOf( 0 ), 6, pos ), null,
                pos );
    }

    private static Evaluable buildTernary11( Evaluable operand0, Evaluable operand1, Evaluable operand2, SourcePosition pos )
            throws ReportException {
        return buildOperation( 0, operand0, null, operand1, new Constant( Integer.valueOf( 0 ), 6, pos ),
                operand2, pos );
    }

    private static Evaluable buildUnary9( Evaluable operand0, SourcePosition pos ) throws ReportException {
        // Code 1171 passes no group, so the single-operand branch of buildOperation is taken
        // without a group name.
        return buildOperation( 19, operand0, null, null,
                new Constant( Integer.valueOf( 0 ), 6, pos ), null, pos );
    }

    private static Evaluable buildBinary12( Evaluable operand0, Evaluable operand1, SourcePosition pos )
            throws ReportException {
        // The second argument is the summarized operand and the first goes into operand3. The
        // group is null in the two-argument form and the third argument in the three-argument
        // form.
        return buildOperation( 14, operand1, null, null, operand0, null, pos );
    }

    private static Evaluable buildTernary12( Evaluable operand0, Evaluable operand1, Evaluable operand2, SourcePosition pos )
            throws ReportException {
        return buildOperation( 14, operand1, null, operand2, operand0, null, pos );
    }

    private static Evaluable buildUnary10( Evaluable operand0, SourcePosition pos ) throws ReportException {
        return buildBinary13( operand0, null, pos );
    }

    private static Evaluable buildBinary13( Evaluable operand0, Evaluable operand1, SourcePosition pos )
            throws ReportException {
        return buildOperation( 2, operand0, null, operand1, new Constant( Integer.valueOf( 0 ), 6, pos ), null,
                pos );
    }

    private static Evaluable buildTernary13( Evaluable operand0, Evaluable operand1, Evaluable operand2, SourcePosition pos )
            throws ReportException {
        return buildOperation( 2, operand0, null, operand1, new Constant( Integer.valueOf( 0 ), 6, pos ),
                operand2, pos );
    }

    private static Evaluable buildQuaternary5( Evaluable operand0, Evaluable operand1, Evaluable operand2, Evaluable operand3,
            SourcePosition pos ) throws ReportException {
        // The only helper that sets operand0, operand1 and operand2 together and also a group
        // condition. The default constant 0 fills operand3.
        return buildOperation( 12, operand0, operand1, operand2,
                new Constant( Integer.valueOf( 0 ), 6, pos ), operand3, pos );
    }

    private static Evaluable buildTernary14( Evaluable operand0, Evaluable operand1, Evaluable operand2, SourcePosition pos )
            throws ReportException {
        // operand3 is null here, unlike most helpers, so no default constant reaches
        // buildOperation for this code.
        return buildOperation( 12, operand0, operand1, operand2, null, null, pos );
    }

    private static Evaluable buildBinary14( Evaluable operand0, Evaluable operand1, SourcePosition pos )
            throws ReportException {
        // Setting operand1 always selects the two-operand branch; operand2 is null, so no field
        // name is passed.
        return buildOperation( 11, operand0, operand1, null, null, null, pos );
    }

    private static Evaluable buildTernary15( Evaluable operand0, Evaluable operand1, Evaluable operand2, SourcePosition pos )
            throws ReportException {
        return buildOperation( 11, operand0, operand1, operand2, null, null, pos );
    }

    private static Evaluable buildBinary15( Evaluable operand0, Evaluable operand1, SourcePosition pos )
            throws ReportException {
        return buildOperation( 10, operand0, operand1, null, null, null, pos );
    }

    private static Evaluable buildTernary16( Evaluable operand0, Evaluable operand1, Evaluable operand2, SourcePosition pos )
            throws ReportException {
        return buildOperation( 10, operand0, operand1, operand2, null, null, pos );
    }

    private static Evaluable buildUnary11( Evaluable operand0, SourcePosition pos ) throws ReportException {
        return buildBinary16( operand0, null, pos );
    }

    private static Evaluable buildBinary16( Evaluable operand0, Evaluable operand1, SourcePosition pos )
            throws ReportException {
        return buildOperation( 6, operand0, null, operand1,
                new Constant( Integer.valueOf( 0 ), 6, pos ), null, pos );
    }

    private static Evaluable buildTernary17( Evaluable operand0, Evaluable operand1, Evaluable operand2, SourcePosition pos )
            throws ReportException {
        return buildOperation( 6, operand0, null, operand1,
                new Constant( Integer.valueOf( 0 ), 6, pos ), operand2, pos );
    }

    private static Evaluable buildUnary12( Evaluable operand0, SourcePosition pos ) throws ReportException {
        return buildBinary17( operand0, null, pos );
    }

    private static Evaluable buildBinary17( Evaluable operand0, Evaluable operand1, SourcePosition pos )
            throws ReportException {
        return buildOperation( 9, operand0, null, operand1,
                new Constant( Integer.valueOf( 0 ), 6, pos ), null, pos );
    }

    private static Evaluable buildTernary18( Evaluable operand0, Evaluable operand1, Evaluable operand2, SourcePosition pos )
            throws ReportException {
        return buildOperation( 9, operand0, null, operand1,
                new Constant( Integer.valueOf( 0 ), 6, pos ), operand2, pos );
    }

    private static Evaluable buildBinary18( Evaluable operand0, Evaluable operand1, SourcePosition pos )
            throws ReportException {
        // Fills the two missing arguments with Boolean.TRUE and integer 0. Both constants are
        // built with -1 rather than the 6 used for the other defaults.
        return buildQuaternary4( operand0, operand1, new Constant( Boolean.TRUE, -1, pos ), new Constant( Integer.valueOf( 0 ), -1, pos ),
                pos );
    }

    private static Evaluable buildTernary19( Evaluable operand0, Evaluable operand1, Evaluable operand2, SourcePosition pos )
            throws ReportException {
        return buildQuaternary4( operand0, operand1, operand2, new Constant( Integer.valueOf( 0 ), -1, pos ), pos );
    }

    private static Evaluable buildQuaternary4( Evaluable operand0, Evaluable operand1, Evaluable operand2, Evaluable operand3,
            SourcePosition pos ) throws ReportException {
        // No summary rewrite happens for 1092; the result is a plain call carrying exactly four
        // operands.
        return new BuiltInFunctionCall( 1092, new Evaluable[] { operand0, operand1, operand2, operand3 },
                pos );
    }

    /**
     * Slot meanings follow the code: operand0 is required, a non-null operand1 selects the
     * two-operand form, operand2 supplies a group or field name, operand3 is an extra value, and
     * operand4 is a group condition constant. The result is a BuiltInFunctionCall with code 1020
     * that wraps a new SummaryNode, or a generic call that carries function as its code.
     */
    private static Evaluable buildOperation(
            int function,
            Evaluable operand0,
            Evaluable operand1,
            Evaluable operand2,
            Evaluable operand3,
            Evaluable operand4,
            SourcePosition pos )
                    throws ReportException {
        // A null result travels back through buildFunctionCall, so buildEvaluable checks the
        // parameter count and builds a plain call.
        if( operand0 == null )
            return null;
        // -1 stands for no group condition. This value reaches the SummaryNode when operand4 is
        // absent.
        int group_condition = -1;
        if( operand4 != null ) {
            // The condition is looked up before any branch, so an unknown or non-constant
            // condition fails even in branches that do not use it.
            if( operand4 instanceof Constant ) {
                group_condition = lookupGroupCondition( (Constant)operand4 );
            } else {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.UnknownGroupCondition, (operand4.toString()) );
            }
        }
        // Single-operand form. If operand0 is a SummaryNode it becomes a new SummaryNode;
        // otherwise a generic call is built.
        if( operand1 == null ) {
            // process summary operation
            if(operand0 instanceof SummaryNode ){
                String field = ((SummaryNode)operand0).getValue().toString();
                // A field text starting with "?" skips the SummaryNode. It builds a call from
                // operand0 and operand3 only, and drops the group and the condition.
                if( field.startsWith( "?" ) ) {
                    return new BuiltInFunctionCall( new Evaluable[] { operand0, operand3 }, pos, function );
                }
                // The group name is the SummaryNode's value text when operand2 is a SummaryNode,
                // otherwise the node's own toString; it stays null when operand2 is absent.
                String group = null;
                if( operand2 != null ) {
                    if( operand2 instanceof SummaryNode ) {
                        group = ((SummaryNode)operand2).getValue().toString();
                    } else {
                        group = operand2.toString();
                    }
                }
                // The new SummaryNode takes operand0's own position when it has one, falling back
                // to the call position, so errors point at the field.
                return new BuiltInFunctionCall( 1020, new Evaluable[] { new SummaryNode( field, null,
                        group, function, (operand0 instanceof PositionedNode) ? (((PositionedNode)operand0).getPosition()) : pos, operand3,
                        group_condition ) }, pos );
            }
            // A group name needs a SummaryNode operand. Otherwise the error points at operand2's
            // own position when it has one.
            if( operand2 != null ) {
                throw FormulaException.create(ReportErrorCode.GroupNameOrNthNotAllowedHere,(operand2 instanceof PositionedNode) ? (((PositionedNode)operand2).getPosition()) : pos);
            }
            // The generic single-operand call passes operand0 and operand3, and takes the function
            // number as its code.
            return new BuiltInFunctionCall( new Evaluable[] { operand0, operand3 }, pos, function );
        }
        // Two-operand form: when both operands are SummaryNodes their value texts become column
        // and row, and operand2 gives an optional field name. operand3 is not passed and the node
        // takes the call position.
        if(operand0 instanceof SummaryNode && operand1 instanceof SummaryNode ){
            String column = ((SummaryNode)operand0).getValue().toString();
            String row = ((SummaryNode)operand1).getValue().toString();
            String field = null;
            if( operand2 != null ) {
                if( operand2 instanceof SummaryNode ) {
                    field = ((SummaryNode)operand2).getValue().toString();
                } else {
                    field = operand2.toString();
                }
            }
            return new BuiltInFunctionCall( 1020, new Evaluable[] { new SummaryNode(
                    column,
                    row,
                    field,
                    function,
                    pos,
                    null,
                    group_condition ) }, pos );
        }
        // With a non-summary pair, a group or field name is rejected in the same way as in the
        // single-operand form.
        if( operand2 != null ) {
            throw FormulaException.create(ReportErrorCode.GroupNameOrNthNotAllowedHere,(operand2 instanceof PositionedNode) ? (((PositionedNode)operand2).getPosition()) : pos);
        }
        // The generic two-operand call always adds an integer constant 0 as the third argument;
        // operand3 is not used here.
        return new BuiltInFunctionCall( new Evaluable[] { operand0, operand1, new Constant( Integer.valueOf( 0 ), 6, pos ) }, pos,
                function );
    }

    /**
     * Wraps two versions of the same operation, one with operand1 as the group and one with no
     * group, in a call that keeps the original code. buildFunctionCall only calls it with the six
     * codes listed, each mapped to a number that another code also passes to buildOperation.
     */
    private static Evaluable buildGroupOperation(
            int function,
            Evaluable operand0,
            Evaluable operand1,
            SourcePosition pos )
                    throws ReportException {
        int operation;
        switch( function ) {
        // The mapped numbers match other codes: 1039 gives the same operation as 1020, 1040 as
        // 1021, 1041 as 1026, 1042 as 1027, 1043 as 1028 and 1044 as 1029.
        case 1039:
            operation = 0;
            break;
        case 1040:
            operation = 1;
            break;
        case 1041:
            operation = 4;
            break;
        case 1042:
            operation = 5;
            break;
        case 1043:
            operation = 6;
            break;
        case 1044:
            operation = 9;
            break;
        default:
            operation = 0;
        }

        // A second argument that is itself a built-in call with code 1331 is rejected with
        // AbuseOfGroupName at that argument's position.
        if( operand1 instanceof BuiltInFunctionCall
                && ((BuiltInFunctionCall)operand1).getFunctionCode() == 1331 )
            throw FormulaException.create(ReportErrorCode.AbuseOfGroupName,((PositionedNode)operand1).getPosition());

        // Built with operand1 as the group, so a SummaryNode operand0 becomes a SummaryNode
        // carrying that group name. A non-summary operand0 with a group throws
        // GroupNameOrNthNotAllowedHere here.
        Evaluable conditionalOperation = buildOperation( operation,
                operand0,
                null,
                operand1,
                new Constant( Integer.valueOf( 0 ), 6, pos ),
                null,
                pos );
        // The same operation with no group; both versions must exist for the wrapper to be built.
        Evaluable noConditionOperation = buildOperation( operation,
                operand0,
                null,
                null,
                new Constant( Integer.valueOf( 0 ), 6, pos ),
                null,
                pos );

        // Both results are null only when operand0 is null, and then the caller takes the generic
        // path.
        if( conditionalOperation == null || noConditionOperation == null )
            return null;

        return new BuiltInFunctionCall( function, new Evaluable[] { conditionalOperation, noConditionOperation }, pos );
    }

    /**
     * Converts a group condition constant to its number through the GROUP_CONDITION table. A null
     * constant or a null text yields -1, meaning no condition.
     */
    private static int lookupGroupCondition( Constant constant ) throws ReportException {
        int out = -1;
        if( constant != null && constant.toString() != null ) {
            // The text is lowercased and trimmed before lookup, so surrounding spaces and letter
            // case do not matter, provided the table keys are stored trimmed and in lower case.
            String userString = constant.toString().toLowerCase().trim();
            Object value = SignaturesAndMapping.GROUP_CONDITION.get( userString );
            if( value == null ) {
                // An unknown text throws UnknownGroupCondition at the constant's position rather
                // than falling back to -1.
                throw FormulaException.create( ReportErrorCode.UnknownGroupCondition, constant.getPosition(), constant );
            }
            // The table values are read as Integer; the number found is what the SummaryNode
            // receives as its group condition.
            out = ((Integer)value).intValue();
        }
        return out;
    }
}
