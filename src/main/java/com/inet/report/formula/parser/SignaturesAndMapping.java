/*
 * Keeps the formula language's symbol tables: a two-way map between identifiers and integer
 * symbols, and a per-symbol list of type signatures stored in an array indexed from a movable
 * offset, both filled by the static initializer through addEntry and addSignature.
 * getFunctionReturnType resolves a call's result type in one of two ways: it special-cases three
 * context-dependent symbols, and for every other symbol it tries that symbol's signatures in
 * registration order, taking the first whose arity matches and whose every position passes
 * parameterMatchesRequirement. addUserDefinedFunction gives each new name the first free symbol
 * from 1600 to 1999, and reports a clash when a name already owns a symbol below 1600 or from 2000
 * up; the static block uses those two ranges for built-in functions and constants. main walks
 * every stored signature and logs a warning for each one that fails the count check or does not
 * resolve back to its declared return type.
 */
package com.inet.report.formula.parser;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.Objekt;
import com.inet.report.formula.ast.UDFWrapper;
import com.inet.report.i18n.ErrorCode;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps the identifiers of the formula language to their symbols and holds the signatures of the functions.
 * A signature is an int array whose first entry is the return type and whose other entries are the parameter types.
 * {@value #PARAM_TYPE_ALL} and {@value #PARAM_TYPE_ALL_ALL} act as wildcards for a parameter type.
 */
public class SignaturesAndMapping
{
    /**
     * Forward lookup used by getSymbolForIdentifier and addUserDefinedFunction. Keys are matched
     * exactly and case-sensitively, and every identifier the static block registers is lowercase.
     * Several identifiers can share one symbol (aliases such as "len" and "length" for 1070). Java
     * runs static initializers in textual order, so this field and the ones below must stay
     * declared above the static block; declared after it, they would still be unset while its
     * addEntry and addSignature calls run.
     */
    private static HashMap<String, Integer> identifierToSymbol = new HashMap<String, Integer>();

    /**
     * Reverse lookup. addEntry overwrites, so a symbol shared by several identifiers maps back to
     * the one registered last. Its key set also decides which symbols count as taken when
     * addUserDefinedFunction searches for a free slot, and getMappingEnd scans it for the largest
     * symbol.
     */
    private static HashMap<Integer, String> symbolToIdentifier = new HashMap<Integer, String>();

    /**
     * Signature table. Slot symbol - parameterMappingOffset holds the signatures of that symbol in
     * the order they were added, or null if none were added. It starts empty and addSignature
     * grows it at either end. After the static block it has 600 slots covering symbols 1000 to
     * 1599.
     */
    private static int[][][] parameterMapping = new int[0][][];

    /**
     * Symbol stored in slot 0 of parameterMapping. It only ever decreases, when addSignature
     * receives a symbol below it, so a slot index must be recomputed from the current offset
     * rather than kept across additions.
     */
    private static int parameterMappingOffset = 1000;

    /**
     * Growth granularity. The array length stays a multiple of this value because both the append
     * loop and the front-growth rounding in addSignature add whole steps.
     */
    private static int parameterMappingStepSize = 100;

    /**
     * Registers the identifier and the symbol in both maps without checking for conflicts. A
     * repeated identifier takes the new symbol for lookups, while the reverse entry of its old
     * symbol still names it. A symbol already owned by another identifier is rebound to the new
     * name in the reverse map only, and the other identifier keeps resolving to it.
     */
    public static void addEntry( String identifier, int symbol )
    {
        Integer integer = new Integer( symbol );
        identifierToSymbol.put( identifier, integer );
        symbolToIdentifier.put( integer, identifier );
    }

    /**
     * Registers the name of a user defined function.
     * 
     * @param f The function method in class
     * @return the symbol of the function or one of the ERROR_ constants
     */
    public static int addUserDefinedFunction( Method f )
    {
        // A name that is already known is not registered again; the range checks below classify
        // its existing symbol. Registering two methods with the same name therefore returns the
        // same symbol in 1600 to 1999 both times.
        int index = getSymbolForIdentifier( f.getName() );
        // take the first free symbol for user defined functions
        if( index < 0 )
        {
            // Linear scan for the lowest symbol from 1600 that no identifier owns in the reverse
            // map. With 1600 and 1601 taken, a new name receives 1602. The static block registers
            // nothing in this range, so only user-defined functions compete for it.
            index = 1600;
            while( index < 2000 && symbolToIdentifier.containsKey( new Integer( index ) ) )
            {
                index++;
            }
            // Reaching 2000 means all 400 symbols from 1600 to 1999 are owned. ERROR_OUT_OF_LIMIT
            // is -1, the same value getSymbolForIdentifier uses for an unknown name.
            if( index >= 2000 )
            {
                // out of local symbol range!
                return ERROR_OUT_OF_LIMIT;
            }
            // Registers the name in both maps. The next call with the same name then takes the
            // early path and returns this symbol, and later scans skip it.
            addEntry( f.getName(), index );
        }
        // Only a symbol found by the first lookup can fail this or the next check, because a
        // freshly allocated symbol is always within 1600 to 1999. A method named "abs", for
        // example, finds 1000 and is rejected here.
        if( index < 1600 )
        {
            // the name is already used by a built-in function
            return ERROR_DUPLICATE_FUNCTION;
        }
        // From 2000 up the static block registers constants, for example "pi" with 2010 or "null"
        // with 2400.
        if( index >= 2000 )
        {
            // the name is already used by a constant
            return ERROR_DUPLICATE_CONSTANT;
        }
        // A symbol from 1600 to 1999, either just allocated or owned by an earlier registration of
        // the same name. All three error results are negative, so callers can tell them apart with
        // a sign test.
        return index;
    }

    /**
     * @param identifier The identifier
     * @return Return the symbol of an identifier or -1 if the identifier is not found.
     */
    public static int getSymbolForIdentifier( String identifier )
    {
        // HashMap accepts a null key, so a null identifier returns -1 unless null was registered.
        Integer integer = identifierToSymbol.get( identifier );
        return integer != null ? integer.intValue() : -1;
    }

    /**
     * @param symbol The symbol
     * @return Return the identifier for a symbol or null if not found.
     */
    public static String getIdentifierForSymbol( int symbol )
    {
        // For a symbol shared by several identifiers this returns the one registered last; 1070,
        // for example, yields "len" because "length" was added before it.
        return symbolToIdentifier.get( new Integer( symbol ) );
    }

    /**
     * Registers a parameterless signature whose only entry, and thus return type, is the given
     * value. This is the same as calling addSignature( symbol, type ).
     */
    public static void addSignatureEntry( int symbol, int parameter )
    {
        addSignature( symbol, parameter );
    }

    /**
     * Adds each array as a separate signature of the same symbol, in argument order, which is the
     * order getFunctionReturnType later tries them in. The arrays are stored as given, so one
     * array object such as numberFromNumber can end up shared by many symbols.
     */
    public static void addSignatures( int symbol, int[]... parameters )
    {
        for( int[] ints : parameters )
        {
            addSignature( symbol, ints );
        }
    }

    /**
     * Appends one signature to the symbol's slot after growing parameterMapping until the symbol
     * falls inside it. Passing an existing int array to the varargs parameter stores that array
     * itself, so changing it afterwards changes every symbol that received it. Signatures are kept
     * in call order and never deduplicated. getFunctionReturnType stops at the first match, so an
     * earlier signature shadows a later one with the same parameter types.
     */
    public static void addSignature( int symbol, int... parameter )
    {
        // Front growth. A symbol below the current offset has no non-negative index, so the array
        // is rebuilt with room in front and the offset is lowered to this symbol.
        if( symbol < parameterMappingOffset )
        {
            int mappingShift = parameterMappingOffset - symbol;
            // Worked example: offset 1000 with 600 slots and symbol 950 give a shift of 50 and a
            // raw length of 650. That length is rounded up to 700, and the new array covers
            // symbols 950 to 1649.
            int length = mappingShift + parameterMapping.length;
            // max mapping size plus first alignment
            if( length % parameterMappingStepSize != 0 )
            {
                // Rounds up to the next multiple of the step size. The extra slots land at the end
                // of the array, since the shift in front stays exact.
                length = length + (parameterMappingStepSize - (length % parameterMappingStepSize));
            }
            int[][][] newParameterMapping = new int[length][][];
            // Every old slot moves by exactly mappingShift, so each stored symbol keeps the index
            // symbol - newOffset. In the example above, symbol 1014 moves from index 14 to index
            // 64.
            System.arraycopy( parameterMapping, 0, newParameterMapping, mappingShift, parameterMapping.length );
            parameterMapping = newParameterMapping;
            // After this the new symbol sits at slot 0, which the new length always covers, so the
            // back-growth loop below does not run for it.
            parameterMappingOffset = symbol;
        }
        // Back growth adds whole steps until the symbol's index is below the length; one step may
        // not be enough. From the empty start, the first call for 1014 adds one step, giving slots
        // for 1000 to 1099. The next call, for 1510, repeats until 600 slots cover 1000 to 1599.
        while( symbol >= parameterMappingOffset + parameterMapping.length )
        {
            int[][][] newParameterMapping = new int[parameterMapping.length + parameterMappingStepSize][][];
            System.arraycopy( parameterMapping, 0, newParameterMapping, 0, parameterMapping.length );
            parameterMapping = newParameterMapping;
        }
        // Null means no signature has been added for this symbol yet.
        int[][] signatures = parameterMapping[symbol - parameterMappingOffset];
        if( signatures == null )
        {
            signatures = new int[1][];
            signatures[0] = parameter;
            parameterMapping[symbol - parameterMappingOffset] = signatures;
        }
        else
        {
            // Copy-and-append keeps exactly one entry per signature added. The new signature goes
            // last, so earlier ones keep their priority in matching.
            int[][] newSignatures = new int[signatures.length + 1][];
            System.arraycopy( signatures, 0, newSignatures, 0, signatures.length );
            signatures = newSignatures;
            signatures[signatures.length - 1] = parameter;
        }
        // Stores the slot array in both branches. In the append branch this is the only store, so
        // without it the slot would keep the old, shorter array and the new signature would be
        // lost.
        parameterMapping[symbol - parameterMappingOffset] = signatures;

    }

    /**
     * @return the mapping end position
     */
    public static int getMappingEnd()
    {
        // Largest symbol owned by any identifier, or 0 when the reverse map is empty. It scans
        // identifiers, not signatures, so constants count too: after the static block alone the
        // result is 2400, the symbol of "null".
        int max = 0;
        Iterator<Integer> iterator = symbolToIdentifier.keySet().iterator();
        while( iterator.hasNext() )
        {
            Integer i = iterator.next();
            int value = i.intValue();
            if( value > max )
            {
                max = value;
            }
        }
        return max;
    }

    public static void checkParameterCount( int symbol, int parameterNumber, Token token ) throws ReportException
    {    
    }

    /**
     * Return the return CC Type of a function
     * 
     * @param symbol The symbol of the function
     * @param parameter The parameter
     * @param formulaRunner The context of the formula engine
     * @param token the position. This is required for better error messages
     * @return the return type
     * @throws ReportException If an unexpected parameter combination was found
     */
    public static int getFunctionReturnType( int symbol, Evaluable[] parameter, IFormulaRunner formulaRunner, Token token ) throws ReportException
    {
        SignaturesAndMapping.checkParameterCount( symbol, parameter.length, token );
        // Three symbols take their type from the evaluation context; every other symbol is
        // resolved through the signature table in the default branch. Results use the type codes
        // listed in the static block, including range (+128) and array (+256) variants.
        switch( symbol )
        {
            case 1183 :
                // Precondition: at least one parameter. The first parameter supplies the type that
                // may be returned, and it is also evaluated here, during type resolution. Its
                // value must be a Number, otherwise the cast fails.
                Evaluable ast = parameter[0];
                int parameterType = ast.getValueType( formulaRunner );
                int type = ( (Number)ast.eval( formulaRunner ) ).intValue();
                // Worked example: a parameter of type 134 (128 + 6) has the range bit set, so 134
                // % 128 = 6 is returned whatever its value. A parameter of type 263 (256 + 7)
                // lacks that bit and is returned as 263 % 128 = 7 only when its value is 4 or 5.
                // The % 128 strips the array offset too, because 256 is a multiple of 128.
                if( type == 4 || type == 5 || (parameterType & 128) != 0)
                {
                    return parameterType % 128;
                }
                // Any other value with a non-range parameter yields 6, the number type.
                return 6;

            case 1507 :
                // Without a current field in the runner, the call fails with a parser exception
                // that carries the token's text for the message.
                if( formulaRunner.getCurrentField() == null )
                {
                    throw FormulaParserException.create( ErrorCode.CFVforFieldsOnly, false, token, new Object[] {token.getContent()} );
                }
                // The result is whatever value type the current field reports; no signature is
                // consulted and the parameters are not inspected.
                return formulaRunner.getCurrentField().getValueType();

            case 1508 :
                // Same pattern for the default attribute: without one the call fails with its own
                // error code.
                if( formulaRunner.getDefaultAttribute() == null )
                {
                    throw FormulaParserException.create( ErrorCode.DAforPropertiesOnly, false, token, new Object[] {token.getContent()} );
                }
                // The Java class of the attribute object is mapped to a type code, so the result
                // follows the runtime value rather than the parameter types.
                return UDFWrapper.getCCTypeForClass( formulaRunner.getDefaultAttribute().getClass() );
                
            default :
                // Precondition: the symbol must lie inside parameterMapping and have at least one
                // signature. Otherwise the array access or the loop below ends with a runtime
                // exception instead of the ReportException at the end.
                int[][] signature = parameterMapping[symbol - parameterMappingOffset];
                // The argument types are computed once and reused for every signature tried.
                int[] types = new int[parameter.length];
                for( int j = 0; j < parameter.length; j++ )
                {
                    types[j] = parameter[j].getValueType( formulaRunner );
                }

                int bestmatching = -1;
                signatureLoop: for( int[] s : signature )
                {
                    // Reset for each signature, so a wildcard match recorded by a signature that
                    // was later rejected cannot carry over into the next one.
                    bestmatching = -1;
                    // Shortcut for a call without arguments: the first signature with no parameter
                    // entries wins. The arity check further down would give the same result.
                    if( parameter.length == 0 && s.length == 1 )
                    {
                        return s[0];
                    }
                    // i counts signature entries from 1 and is compared with types[i - 1]. It is
                    // declared outside the loop because its final value tells the arity check how
                    // far the comparison got.
                    int i = 1;
                    // The loop stops at whichever list ends first. A length mismatch is therefore
                    // not rejected here but by the check after the loop.
                    for( ; i < s.length && i <= types.length; i++ )
                    {
                        // 0 means an exact match, a positive value is the argument type that
                        // satisfied a wildcard, and -1 rules this signature out.
                        int result = parameterMatchesRequirement( types[i - 1], s[i] );
                        if( result < 0 )
                        {
                            // One failing position rejects the whole signature, and matching
                            // resumes with the symbol's next signature.
                            continue signatureLoop;
                        }
                        // Only the first wildcard-matched argument is remembered. A hypothetical
                        // signature {993, 993, 993} called with types 11 and 6 records 11, not 6.
                        if( bestmatching < 0 && result > 0 )
                        {
                            bestmatching = result;
                        }
                    }
                    // Both conditions hold only when the signature has exactly one entry per
                    // argument. Two arguments against {6, 6, 6} end the loop at i = 3, which
                    // equals both s.length and types.length + 1. Against {6, 6, 6, 6} the loop
                    // also stops at 3, and 3 != 4 rejects it. Three arguments against {6, 6, 6}
                    // stop at i = 3 = s.length, but 3 != 4.
                    if( i == s.length && i == types.length + 1 )
                    {
                        // if no wildcard was matched or an exact type is declared, return the declared type instead of the parameter type
                        if( bestmatching < 0 )
                        {
                            return s[0];
                        }
                        // TYPE_LIKE_ALL is not among the tested values, so a signature declaring
                        // it returns 999 itself. For example, previousvalue (1220, {999, 993})
                        // called with a number records bestmatching 6 but returns 999.
                        if( s[0] != 128 && s[0] != 256 && s[0] != PARAM_TYPE_ALL && s[0] != PARAM_TYPE_ALL_ALL)
                        {
                            return s[0];
                        }
                        // Reached only when the declared return type is itself 128, 256, 990 or
                        // 993; the call then takes the type of the first wildcard-matched
                        // argument. A signature {990, 990} called with a string would return 11.
                        // No signature in the static block declares such a return type.
                        return bestmatching;
                    }
                }
                // Reached when every signature was rejected, either by a type at some position or
                // by the arity check. The code 20 is passed through to ReportException as given.
                throw new ReportException( "No matching signature found", 20 );
        }
    }

    /**
     * @param argType The type of the argument
     * @param requiredType The type required by the signature
     * @return 0 for an exact match, the argument type for a wildcard match and -1 if no match was found.
     */
    private static int parameterMatchesRequirement( int argType, int requiredType )
    {
        // any single value parameter
        if( requiredType == PARAM_TYPE_ALL )
        {
            // Single values are the codes below 128. A string (11) matches and 11 is returned,
            // while a date range, 137 (128 + 9), is refused.
            if( argType < 128 )
            {
                return argType;
            }
            return -1;
        }
        // any range parameter
        if( requiredType == 128 )
        {
            // Ranges occupy 128 to 255: 134 matches, but 262, an array of numbers, falls outside.
            if( argType >= 128 && argType < 256)
            {
                return argType;
            }
            return -1;
        }
        // any array parameter
        if( requiredType == 256 )
        {
            // Every code from 256 up counts as an array here.
            if( argType >= 256 )
            {
                return argType;
            }
            return -1;
        }
        // any parameter type
        if( requiredType == PARAM_TYPE_ALL_ALL)
        {
            // No check at all: single values, ranges and arrays all pass, and the argument's own
            // type is returned so the caller can adopt it.
            return argType;
        }
        // perfect match
        if( requiredType == argType )
        {
            // Non-wildcard requirements must equal the argument type exactly: 9 does not satisfy
            // 15, and 134 does not satisfy 137. Returning 0 rather than the type is what lets the
            // caller tell exact matches from wildcard matches.
            return 0;
        }
        return -1;
    }

    /**
     * Self-check entry point. It walks every stored signature twice: first through the
     * parameter-count check, then by resolving dummy arguments of the declared types and comparing
     * the result with the declared return type. Failures are logged through BaseUtils warnings
     * rather than thrown. The tables are filled by the static block, which runs when the class is
     * initialized, before main starts.
     */
    public static void main( String[] args )
    {
        BaseUtils.info( "Running Selfcheck..." );
        BaseUtils.info( "Paramter number check:" );
        // Slots without signatures are null and skipped. A slot's symbol is recovered by adding
        // the current offset back to the index.
        for( int i = 0; i < parameterMapping.length; i++ )
        {
            int[][] params = parameterMapping[i];
            if( params != null )
            {
                int symbol = i + parameterMappingOffset;
                for( int[] param : params )
                {
                    try
                    {
                        // A synthetic token carrying the function's identifier is built for the
                        // error messages. param.length - 1 is the parameter count, since entry 0
                        // holds the return type.
                        checkParameterCount( symbol, param.length - 1, new Token( 301, 0, 0, "", 0, 0, symbolToIdentifier.get( new Integer(
                            symbol ) ) ) );
                    }
                    catch( ReportException e )
                    {
                        BaseUtils.warning( symbolToIdentifier.get( new Integer( symbol ) ) + " failed for parameter number " + ( param.length ) );
                    }
                }
            }
        }
        BaseUtils.info( "Done" );
        BaseUtils.info( "Paramter type check:" );

        // One zero position object is shared by all dummy arguments.
        Position pos = new Position( 0, 0, 0, 0 );
        for( int i = 0; i < parameterMapping.length; i++ )
        {
            int[][] params = parameterMapping[i];
            if( params != null )
            {
                int symbol = i + parameterMappingOffset;
                for( int[] param : params )
                {
                    try
                    {
                        // One dummy argument per declared parameter, each wrapping the value 1
                        // with a concrete type chosen to satisfy that position.
                        Evaluable[] pval = new Evaluable[param.length - 1];
                        for( int j = 1; j < param.length; j++ )
                        {
                            // Wildcard positions get type 6 (number), which both 990 and 993
                            // accept.
                            if( param[j] == PARAM_TYPE_ALL || param[j] == PARAM_TYPE_ALL_ALL )
                            {
                                pval[j - 1] = new Objekt( Integer.valueOf( 1 ), 6, pos );
                            }
                            else if( param[j] == 256 )
                            {
                                // 256 accepts any array; 262 is the number array (256 + 6).
                                pval[j - 1] = new Objekt( Integer.valueOf( 1 ), 262, pos );
                            }
                            else if( param[j] == 128 )
                            {
                                // 128 accepts any range; 134 is the number range (128 + 6).
                                pval[j - 1] = new Objekt( Integer.valueOf( 1 ), 134, pos );
                            }
                            else
                            {
                                // Exact positions receive the declared type itself, which passes
                                // the equality test in parameterMatchesRequirement.
                                pval[j - 1] = new Objekt( Integer.valueOf( 1 ), param[j], pos );
                            }
                        }
                        // Resolves with no formula runner. Signatures are tried in registration
                        // order, so if an earlier signature of the same symbol and arity also
                        // accepts these dummy types, its return type is the one compared below.
                        int res = getFunctionReturnType( symbol, pval, null, new Token( 301, 0, 0, "", 0, 0, symbolToIdentifier.get( new Integer(
                            symbol ) ) ) );
                        // Example: for iif (1201, {999, 8, 990, 990}) the dummies 8, 6 and 6
                        // match, and 999 comes back. That equals the declared 999, so no warning
                        // is written.
                        if( res != param[0] )
                        {
                            BaseUtils.warning( symbolToIdentifier.get( new Integer( symbol ) ) + ":" + symbol
                                + " type check failed for parameter number " + ( param.length - 1 ) + ". Unexpected result" );
                            getFunctionReturnType( symbol, pval, null, new Token( 301, 0, 0, "", 0, 0, symbolToIdentifier.get( new Integer( symbol ) ) ) );
                        }
                    }
                    catch( ReportException e )
                    {
                        // Any ReportException, including "No matching signature found", is logged
                        // with its stack trace and reported as a failed type check for this
                        // parameter count. The loop then continues with the next signature.
                        BaseUtils.printStackTrace( e );
                        BaseUtils.warning( symbolToIdentifier.get( new Integer( symbol ) ) + ":" + symbol + " type check failed for parameter number "
                            + ( param.length - 1 ) );
                    }
                }
            }
        }
        BaseUtils.info( "Done" );
    }

    /**
     * Returns the live map, not a copy. Entries put through it bypass addEntry, so the reverse map
     * is not updated for them.
     */
    public static Map<String, Integer> getIdentifierToSymbol()
    {
        return identifierToSymbol;
    }

    /**
     * Live reverse map; changes made through it affect getIdentifierForSymbol, getMappingEnd and
     * the free-symbol search in addUserDefinedFunction.
     */
    public static Map<Integer, String> getSymbolToIdentifier()
    {
        return symbolToIdentifier;
    }

    /**
     * Returned by addUserDefinedFunction when 1600 to 1999 are all taken. It has the same value as
     * the not-found result of getSymbolForIdentifier.
     */
    public static final int ERROR_OUT_OF_LIMIT = -1;

    /**
     * Returned when the method name already belongs to a symbol below 1600.
     */
    public static final int ERROR_DUPLICATE_FUNCTION = -2;

    /**
     * Returned when the method name already belongs to a symbol of 2000 or more.
     */
    public static final int ERROR_DUPLICATE_CONSTANT = -3;

    /**
     * Signature type that matches any parameter type that is neither a range nor an array.
     */
    public static final int PARAM_TYPE_ALL = 990;

    /**
     * Signature type that matches any parameter type.
     */
    public static final int PARAM_TYPE_ALL_ALL = 993;

    /**
     * Signature return type for functions whose result type follows their parameters.
     */
    public static final int TYPE_LIKE_ALL = 999;

    /**
     * Identifier spellings as constants. The static block registers string literals, not these
     * fields, so a constant and its registration are linked only by equal text. "abs" is
     * registered with 1000 and resolves to a number or a currency, following its argument.
     */
    public static final String ABS = "abs";

    /**
     * asc (1091) and ascw (1097) take one string and return a number.
     */
    public static final String ASC = "asc";

    public static final String ASCW = "ascw";

    public static final String ATN = "atn";

    /**
     * bytetotext is 1275, with a single number-to-string signature.
     */
    public static final String BTT = "bytetotext";

    /**
     * cbool (1190) accepts a number, a currency or a boolean and returns 8. ccur (1192) accepts a
     * number, a currency or a string and returns 7.
     */
    public static final String CBOOL = "cbool";

    public static final String CCUR = "ccur";

    /**
     * cdate shares 1103 with date, dateserial and datevalue. That symbol converts from string,
     * number, date time or date to a date, or builds one from three numbers.
     */
    public static final String CDATE = "cdate";

    /**
     * cdatetime shares 1105 with datetime and datetimevalue. Besides one-argument conversions it
     * accepts a date and a time, three numbers, or six numbers.
     */
    public static final String CDATETIME = "cdatetime";

    /**
     * cdbl and tonumber share 1078, whose signatures accept a string, a currency or a number,
     * tried in that order, all returning 6.
     */
    public static final String CDBL = "cdbl";

    /**
     * chr (1090) and chrw (1096) take one number and return a string.
     */
    public static final String CHR = "chr";

    public static final String CHRW = "chrw";

    /**
     * contentlocale (1352) is registered here. printtimezone (1350) and datatimezone (1351) are
     * parameterless and return 11.
     */
    public static final String CONTENTLOCALE = "contentlocale";

    public static final String COS = "cos";

    /**
     * cstr and totext share 1079, which has one- to five-parameter signatures that all return 11.
     */
    public static final String CSTR = "cstr";

    public static final String CTIME = "ctime";

    /**
     * currentdate and today share 1100, registered with the parameterless signature {9}.
     */
    public static final String CURRENTDATE = "currentdate";

    public static final String TODAY = "today";

    public static final String CURRENTTIME = "currenttime";

    public static final String CURRENTDATETIME = "currentdatetime";

    /**
     * Both spellings resolve to 1510, whose parameterless signature returns a number.
     */
    public static final String CURRENTDRILLDOWNLEVEL = "currentdrilldownlevel";

    public static final String CURRENTDRILLDOWNLEVEL2 = "drilldowngrouplevel";

    /**
     * datadate (1244) returns a date and datatime (1245) a time, both without parameters.
     */
    public static final String DATADATE = "datadate";

    public static final String DATATIME = "datatime";

    public static final String DATATIMEZONE = "datatimezone";

    public static final String Date = "date";

    /**
     * dateadd (1124) returns 15 from a string, a number and a date time or a date. datediff (1125)
     * and datepart (1126) return numbers.
     */
    public static final String DateAdd = "dateadd";

    public static final String DateDiff = "datediff";

    public static final String DatePart = "datepart";

    public static final String DateSerial = "dateserial";

    public static final String DateTime = "datetime";

    public static final String DateValue = "datevalue";

    /**
     * Registered twice in the static block, first with 1108 and then with 1105. 1108 is given the
     * same conversions as 1105.
     */
    public static final String DateTimeValue = "datetimevalue";

    /**
     * datetimetodate (1302) is {9, 15} and datetimetotime (1303) is {10, 15}.
     */
    public static final String DTTD = "datetimetodate";

    public static final String DTTT = "datetimetotime";

    /**
     * The same text as YearMonthDay further down; DMY and MDY likewise match DayMonthYear and
     * MonthDayYear. Each of these names is registered twice, and the second registration decides
     * which symbol it resolves to.
     */
    public static final String YMD = "yearmonthday";

    public static final String DMY = "daymonthyear";

    public static final String MDY = "monthdayyear";

    /**
     * datetimetoseconds (1304) takes a date time and returns a number.
     */
    public static final String DTTS = "datetimetoseconds";

    /**
     * dateto2000 (1260) is {9, 9, 6} and datetimeto2000 (1299) is {9, 15, 6}.
     */
    public static final String DateTo2000 = "dateto2000";

    public static final String DTTo2000 = "datetimeto2000";

    /**
     * The dts functions use 1261 and 1266 to 1268 and 1300 to 1301. dtstodate is {9, 11},
     * dtstodatetime {15, 11} and dtstotimefield {10, 11}. dtsto2000 (1261) returns a string from a
     * date time or a date and a number.
     */
    public static final String DTSTD = "dtstodate";

    public static final String DTSTDT = "dtstodatetime";

    public static final String DTSTS = "dtstoseconds";

    public static final String DTSTTF = "dtstotimefield";

    public static final String DTSTTS = "dtstotimestring";

    public static final String DTSTo2000 = "dtsto2000";

    /**
     * day (1116) accepts a string, a date or a date time.
     */
    public static final String Day = "day";

    /**
     * dayofweek shares 1117 with weekday. It accepts a date or a date time, and with a date also a
     * second number.
     */
    public static final String DayOfWeek = "dayofweek";

    public static final String Exp = "exp";

    /**
     * extractstring (1272) takes three strings and returns a string.
     */
    public static final String ExStr = "extractstring";

    /**
     * fileauthor (1249), filecreationdate (1250, a date), fileformat (1251) and filename (1248)
     * are parameterless.
     */
    public static final String FAuthor = "fileauthor";

    public static final String FCD = "filecreationdate";

    public static final String FileFormat = "fileformat";

    /**
     * fix shares 1004 with truncate, which takes one number or currency, or a second number.
     */
    public static final String Fix = "fix";

    public static final String FNa = "filename";

    /**
     * The financial ratio functions use 1276 to 1294 and all return 6. frquickratio (1277) and
     * 1288 to 1292 take three numbers; the others with signatures take two.
     */
    public static final String frAccRecTurno = "fraccrecturnover";

    public static final String frCashFlVsTD = "frcashflowvstotaldebt";

    public static final String frCurrentRatio = "frcurrentratio";

    public static final String frDebtEquityR = "frdebtequityratio";

    public static final String frDividendY = "frdividendyield";

    public static final String frEarningsPCS = "frearningspercommonshare";

    public static final String frEquityVsTA = "frequityvstotalassets";

    public static final String frGrossProfitM = "frgrossprofitmargin";

    public static final String frInterestCov = "frinterestcoverage";

    public static final String frInventoryTur = "frinventoryturnover";

    public static final String frNetProfitM = "frnetprofitmargin";

    public static final String frOperatingPM = "froperatingprofitmargin";

    public static final String frPriceER = "frpriceearningsratio";

    public static final String frQuickRatio = "frquickratio";

    public static final String frReturnOnCE = "frreturnoncommonequity";

    public static final String frReturnOnEqu = "frreturnonequity";

    public static final String frReturnOnICap = "frreturnoninvestedcapital";

    public static final String frReturnOnNFA = "frreturnonnetfixedassets";

    public static final String frReturnOnTA = "frreturnontotalassets";

    /**
     * groupnumber (1229) returns a number and groupselection (1231) a string, both without
     * parameters.
     */
    public static final String GroupN = "groupnumber";

    public static final String GroupS = "groupselection";

    public static final String HAS_VALUE = "hasvalue";

    /**
     * hour (1118) accepts a string, a time or a date time; minute (1119) and second (1120) accept
     * the same.
     */
    public static final String Hour = "hour";

    /**
     * inrepeatedgroupheader (1232) returns a boolean without parameters.
     */
    public static final String InRGH = "inrepeatedgroupheader";

    /**
     * instr (1083) has four signatures: two strings; a number then two strings; two strings then a
     * number; and a number, two strings and a number.
     */
    public static final String InStr = "instr";

    /**
     * instrrev (1084) takes two strings, optionally followed by one or two numbers.
     */
    public static final String InStrRev = "instrrev";

    public static final String Int = "int";

    /**
     * isnull (1222) accepts an argument of any type, ranges and arrays included, and returns 8.
     */
    public static final String IsNull = "isnull";

    /**
     * isnumeric shares 1077 with numerictext, with the single signature {8, 11}.
     */
    public static final String IsNumeric = "isnumeric";

    public static final String IsDate = "isdate";

    public static final String IsDateTime = "isdatetime";

    public static final String IsTime = "istime";

    public static final String LCase = "lcase";

    /**
     * left (1087) and right (1088) take a string and a number and return a string.
     */
    public static final String Left = "left";

    /**
     * length shares 1070 with len, which accepts a string or type 14.
     */
    public static final String Length = "length";

    public static final String Len = "len";

    public static final String Log = "log";

    /**
     * lookslike (1297) and matches (1520) both take two strings and return 8.
     */
    public static final String LooksLike = "lookslike";

    /**
     * lowercase shares 1075 with lcase, string to string.
     */
    public static final String LowerCase = "lowercase";

    /**
     * ltrim shares 1072 with trimleft; rtrim and trimright share 1073.
     */
    public static final String LTrim = "ltrim";

    public static final String MATCHES = "matches";

    /**
     * mid (1086) takes a string and one or two numbers.
     */
    public static final String Mid = "mid";

    public static final String Minute = "minute";

    /**
     * modificationdate (1242) returns a date and modificationtime (1243) a time.
     */
    public static final String ModD = "modificationdate";

    public static final String ModT = "modificationtime";

    public static final String Month = "month";

    /**
     * monthname (1121) takes a number and optionally a boolean.
     */
    public static final String MonthName = "monthname";

    /**
     * next shares 1221 with nextvalue. Its signature {999, 993} accepts any argument and declares
     * TYPE_LIKE_ALL as return type.
     */
    public static final String Next = "next";

    /**
     * nextisnull (1224) accepts any argument and returns 8.
     */
    public static final String Nexti0 = "nextisnull";

    public static final String NextV = "nextvalue";

    /**
     * now (1295) is registered with the parameterless signature {11}.
     */
    public static final String Now = "now";

    public static final String NumericText = "numerictext";

    /**
     * onfirstrecord (1233) and onlastrecord (1234) return booleans without parameters.
     */
    public static final String OnFiR = "onfirstrecord";

    public static final String OnLaR = "onlastrecord";

    public static final String AFTER_LAST_DETAIL = "afterlastdetail";

    /**
     * pagenumber (1225) and totalpagecount (1226) return numbers; pagenofm (1227) returns a
     * string.
     */
    public static final String PageN = "pagenumber";

    public static final String actualPageNumber = "actualpagenumber";

    public static final String PageNofM = "pagenofm";

    /**
     * picture (1296) takes two strings and returns a string.
     */
    public static final String Picture = "picture";

    /**
     * previous shares 1220 with previousvalue, with the same TYPE_LIKE_ALL signature as next.
     */
    public static final String Prev = "previous";

    public static final String Previ0 = "previousisnull";

    public static final String PrevV = "previousvalue";

    /**
     * printdate (1240) returns a date and printtime (1241) a time.
     */
    public static final String PrintDate = "printdate";

    public static final String PrintTime = "printtime";

    public static final String PrintTimeZone = "printtimezone";

    public static final String ProperCase = "propercase";

    /**
     * recordnumber (1228) and recordcount (1235) return numbers; recordselection (1230) returns a
     * string.
     */
    public static final String RecN = "recordnumber";

    public static final String RecCount = "recordcount";

    public static final String RecS = "recordselection";

    /**
     * remainder (1005) takes two numbers, or a currency and a number, and then returns currency.
     */
    public static final String Remaind = "remainder";

    /**
     * replace (1093) takes three strings and up to three more numbers, returning a string.
     */
    public static final String Replace = "replace";

    /**
     * replicatestring (1081) is {11, 11, 6}.
     */
    public static final String ReplicateString = "replicatestring";

    /**
     * reportcomments (1247) and reporttitle (1246) are parameterless strings.
     */
    public static final String ReportC = "reportcomments";

    public static final String ReportT = "reporttitle";

    public static final String Right = "right";

    /**
     * rnd (1014) works with no argument, returning a number, or with one number or currency.
     */
    public static final String Rnd = "rnd";

    /**
     * round (1003) takes one number or currency, or a second number.
     */
    public static final String Round = "round";

    public static final String RTrim = "rtrim";

    public static final String Second = "second";

    /**
     * sectionposition (1237) returns a number without parameters.
     */
    public static final String SECTIONPOSITION = "sectionposition";

    public static final String SELECTIONLOCALE = "selectionlocale";

    public static final String Sgn = "sgn";

    public static final String Sin = "sin";

    public static final String Soundex = "soundex";

    /**
     * space (1082) takes a number and returns a string.
     */
    public static final String Space = "space";

    /**
     * split (1095) returns 267, a string array (256 + 11), from one string and up to three more
     * arguments.
     */
    public static final String Split = "split";

    public static final String Sqr = "sqr";

    /**
     * strcmp (1085) takes two strings and optionally a number.
     */
    public static final String StrCmp = "strcmp";

    public static final String StrReverse = "strreverse";

    public static final String Tan = "tan";

    /**
     * textfromfile (1252) takes one or two strings.
     */
    public static final String TextFromFile = "textfromfile";

    /**
     * time shares 1104 with ctime and timevalue, converting from string, number, date time or
     * time, or from three numbers.
     */
    public static final String Time = "time";

    /**
     * timer (1123) returns a number without parameters.
     */
    public static final String Timer = "timer";

    /**
     * timeserial (1110) takes three numbers or three strings and returns a time.
     */
    public static final String TimeSerial = "timeserial";

    public static final String TimeValue = "timevalue";

    public static final String ToNumber = "tonumber";

    public static final String TotPC = "totalpagecount";

    /**
     * A lone range argument reaches totext only through the exact entries 137 and 143, because the
     * wildcard 990 refuses codes of 128 and above.
     */
    public static final String ToText = "totext";

    /**
     * totextfixed (1530) takes a boolean, number, currency, date, time or date time followed by
     * two strings.
     */
    public static final String TO_TEXT_FIXED = "totextfixed";

    /**
     * towords (1080) takes a number and optionally a second number.
     */
    public static final String ToWords = "towords";

    public static final String Trim = "trim";

    public static final String TrimLeft = "trimleft";

    public static final String TrimRight = "trimright";

    /**
     * truncate shares 1004 with fix.
     */
    public static final String Truncate = "truncate";

    public static final String UCase = "ucase";

    public static final String UpperCase = "uppercase";

    /**
     * username (1253) is registered as number to string.
     */
    public static final String UserName = "username";

    public static final String Val = "val";

    public static final String WeekDay = "weekday";

    /**
     * weekdayname (1122) takes a number, optionally a boolean, and after that optionally another
     * number.
     */
    public static final String WeekdayName = "weekdayname";

    public static final String Year = "year";

    /**
     * bytesfromfile (1332) takes a string and returns type 14.
     */
    public static final String BytesFromFile = "bytesfromfile";

    /**
     * translate (1333) takes two strings, or two strings and a string array; translatefixed (1341)
     * takes the same.
     */
    public static final String Translate = "translate";

    public static final String TRANSLATE_FIXED = "translatefixed";

    /**
     * escape (1338) and unescape (1337) are string to string.
     */
    public static final String Escape = "escape";

    /**
     * lbound (1339) and ubound (1171) accept any array (256) and return a number.
     */
    public static final String LBound = "lbound";

    /**
     * isarray (1340) accepts any argument and returns 8.
     */
    public static final String IsArray = "isarray";

    public static final String Debug = "debug";

    /**
     * indexof (1335) takes two strings and returns a number.
     */
    public static final String IndexOf = "indexof";

    /**
     * Returns the name of the server
     */
    public static final String ServerName = "servername";

    /**
     * Translate unsafe escape sequences to standard characters
     */
    public static final String Unescape = "unescape";

    /**
     * Gets default currency symbol
     */
    public static final String DefaultCurrencySymbol = "defaultcurrencysymbol";

    /**
     * datetimewithtimezoneoffset (1360) returns 15, and timewithtimezoneoffset (1361) returns 10.
     * Both take a date, date time or time followed by two strings.
     */
    public static final String DateTimeWithTimeZoneOffset = "datetimewithtimezoneoffset";

    public static final String TimeWithTimeZoneOffset = "timewithtimezoneoffset";

    /**
     * todate (1362), totime (1363) and todatetime (1364) take two strings. todatetime also accepts
     * a string and any array, and then returns 11.
     */
    public static final String ToDate = "todate";

    public static final String ToDateTime = "todatetime";

    public static final String ToTime = "totime";

    /**
     * Converts a unix time stamp to a date time.
     */
    public static final String UnixTimeStampToDateTime = "unixtimestamptodatetime";

    /**
     * The relative date-range functions from 1140 to 1166 take no parameters and return 137, a
     * date range (128 + 9).
     */
    public static final String Aged0To30Days = "aged0to30days";

    public static final String Aged31To60Days = "aged31to60days";

    public static final String Aged61To90Days = "aged61to90days";

    public static final String AllDatesFTD = "alldatesfromtoday";

    public static final String AllDatesFTM = "alldatesfromtomorrow";

    public static final String AllDatesTTD = "alldatestotoday";

    public static final String AllDatesTY = "alldatestoyesterday";

    public static final String Cal1stQtr = "calendar1stqtr";

    public static final String Cal2ndQtr = "calendar2ndqtr";

    public static final String Cal3rdQtr = "calendar3rdqtr";

    public static final String Cal4thQtr = "calendar4thqtr";

    public static final String Cal1stHalf = "calendar1sthalf";

    public static final String Cal2ndHalf = "calendar2ndhalf";

    public static final String Last7Days = "last7days";

    public static final String LastFullWeek = "lastfullweek";

    public static final String Last4WeeksToSun = "last4weekstosun";

    public static final String LastFullMonth = "lastfullmonth";

    public static final String LastYearMTD = "lastyearmtd";

    public static final String LastYearYTD = "lastyearytd";

    public static final String MonthToDate = "monthtodate";

    public static final String Next30Days = "next30days";

    public static final String Next31To60Days = "next31to60days";

    public static final String Next61To90Days = "next61to90days";

    public static final String Next91To365Days = "next91to365days";

    public static final String Over90Days = "over90days";

    public static final String WeekTDateFSun = "weektodatefromsun";

    public static final String YearToDate = "yeartodate";

    /**
     * Summary functions are registered from 1020 to 1044.
     */
    public static final String Sum = "sum";

    public static final String Average = "average";

    public static final String Variance = "variance";

    public static final String StdDev = "stddev";

    public static final String Max = "maximum";

    public static final String Min = "minimum";

    public static final String Count = "count";

    public static final String PopVar = "populationvariance";

    public static final String PopStdDev = "populationstddev";

    public static final String DisCo = "distinctcount";

    public static final String Median = "median";

    public static final String NthLarg = "nthlargest";

    public static final String NthSma = "nthsmallest";

    public static final String NthMF = "nthmostfrequent";

    public static final String Mode = "mode";

    /**
     * The percent-of functions 1039 to 1044 take a first parameter of type 26, 27 or 20 followed
     * by a number, and return 6.
     */
    public static final String PercentOfSum = "percentofsum";

    public static final String PercentOfAver = "percentofaverage";

    public static final String PercentOfCount = "percentofcount";

    public static final String PercentOfDCount = "percentofdistinctcount";

    public static final String PercentOfMax = "percentofmaximum";

    public static final String PercentOfMin = "percentofminimum";

    public static final String WAverage = "weightedaverage";

    public static final String Covariance = "covariance";

    public static final String Correlation = "correlation";

    public static final String PthPercentile = "pthpercentile";

    /**
     * ubound is 1171.
     */
    public static final String UBound = "ubound";

    public static final String Join = "join";

    public static final String Filt = "filter";

    /**
     * iif (1201) has the single signature {999, 8, 990, 990}: a boolean and two single values,
     * with TYPE_LIKE_ALL as return type.
     */
    public static final String IIF = "iif";

    public static final String Choose = "choose";

    public static final String Swi = "switch";

    /**
     * Both pi spellings map to constant symbol 2010, and both use-system spellings map to 2011.
     * addUserDefinedFunction answers ERROR_DUPLICATE_CONSTANT for methods with these names.
     */
    public static final String CR_PI = "crpi";

    public static final String PI = "pi";

    public static final String CR_USE_SYSTEM = "crusesystem";

    public static final String USE_SYSTEM = "usesystem";

    // Days of week
    public static final String SUNDAY = "sunday";

    /**
     * Weekdays map to 2020 (sunday) through 2026 (saturday), with or without the cr prefix.
     */
    public static final String MONDAY = "monday";

    public static final String TUESDAY = "tuesday";

    public static final String WEDNESDAY = "wednesday";

    public static final String THURSDAY = "thursday";

    public static final String FRIDAY = "friday";

    public static final String SATURDAY = "saturday";

    /**
     * The first-week names reuse 2020 to 2022, the symbols of sunday to tuesday.
     */
    public static final String FIRST_JAN1 = "firstjan1";

    public static final String FIRST_FOUR_DAYS = "firstfourdays";

    public static final String FIRST_FULL_WEEK = "firstfullweek";

    // Crystal Reports days of week and first week of year
    public static final String CR_SUNDAY = "crsunday";

    /**
     * The cr weekday and first-week spellings share the symbols of their unprefixed counterparts.
     */
    public static final String CR_MONDAY = "crmonday";

    public static final String CR_TUESDAY = "crtuesday";

    public static final String CR_WEDNESDAY = "crwednesday";

    public static final String CR_THURSDAY = "crthursday";

    public static final String CR_FRIDAY = "crfriday";

    public static final String CR_SATURDAY = "crsaturday";

    public static final String CR_FIRST_JAN1 = "crfirstjan1";

    public static final String CR_FIRST_FOUR_DAYS = "crfirstfourdays";

    public static final String CR_FIRST_FULL_WEEK = "crfirstfullweek";

    // Date format and calendar type
    public static final String crWindowsLong = "crwindowslong";

    /**
     * Date format and calendar names are 2040 to 2045.
     */
    public static final String crWindowsShort = "crwindowsshort";

    public static final String crCustom = "crcustom";

    public static final String crGregorianCal = "crgregoriancalendar";

    public static final String crGregorEngCal = "crgregorianenglishcalendar";

    public static final String crJapaneseCal = "crjapanesecalendar";

    // Date order
    public static final String crYearMonthDay = "cryearmonthday";

    /**
     * The cr date-order names are 2046 to 2048.
     */
    public static final String crDayMonthYear = "crdaymonthyear";

    public static final String crMonthDayYear = "crmonthdayyear";

    // Month
    public static final String crNumericMonth = "crnumericmonth";

    /**
     * Month formats are 2049 to 2053.
     */
    public static final String crLeadZeroMonth = "crleadingzeromonth";

    public static final String crShortMonth = "crshortmonth";

    public static final String crLongMonth = "crlongmonth";

    public static final String crNoMonth = "crnomonth";

    // Day
    public static final String crNumericDay = "crnumericday";

    /**
     * Day formats are 2054 to 2056.
     */
    public static final String crLeadingZeroDay = "crleadingzeroday";

    public static final String crNoDay = "crnoday";

    // Year
    public static final String crShortYear = "crshortyear";

    /**
     * Year formats are 2057 to 2059.
     */
    public static final String crLongYear = "crlongyear";

    public static final String crNoYear = "crnoyear";

    // Era
    public static final String crShortEra = "crshortera";

    /**
     * Era formats are 2060 to 2062.
     */
    public static final String crLongEra = "crlongera";

    public static final String crNoEra = "crnoera";

    // Day of week
    public static final String crShortDayOfWeek = "crshortdayofweek";

    /**
     * Day-of-week formats are 2063 to 2065.
     */
    public static final String crLongDayOfWeek = "crlongdayofweek";

    public static final String crNoDayOfWeek = "crnodayofweek";

    // Day of week enclosure
    public static final String crDOfWNotEnclos = "crdayofweeknotenclosed";

    /**
     * Day-of-week enclosures are 2066 to 2070.
     */
    public static final String crDOfWInParenth = "crdayofweekinparentheses";

    public static final String crDOfWInFWParent = "crdayofweekinfwparentheses";

    public static final String crDOfWInSquBra = "crdayofweekinsquarebrackets";

    public static final String crDOfWInFWSquBra = "crdayofweekinfwsquarebrackets";

    // Day of week location
    public static final String crLeadingDayOfW = "crleadingdayofweek";

    /**
     * Day-of-week locations are 2071 and 2072.
     */
    public static final String crTrailingDayOfW = "crtrailingdayofweek";

    // Hour
    public static final String crTwelveHour = "crtwelvehour";

    /**
     * Hour modes are 2073 and 2074.
     */
    public static final String crTwentyFourHour = "crtwentyfourhour";

    // AM/PM location
    public static final String crAMPMBefore = "crampmbefore";

    /**
     * AM/PM locations are 2075 and 2076.
     */
    public static final String crAMPMAfter = "crampmafter";

    /**
     * Hour formats are 2077 to 2079, minute formats 2080 to 2082 and second formats 2083 to 2085.
     */
    public static final String crNoHour = "crnohour";

    public static final String crNumericHour = "crnumerichour";

    public static final String crLeadingZeroH = "crleadingzerohour";

    public static final String crNoMinute = "crnominute";

    public static final String crNumericMinute = "crnumericminute";

    public static final String crLeadingZeroMin = "crleadingzerominute";

    public static final String crNoSecond = "crnosecond";

    public static final String crNumericSecond = "crnumericsecond";

    public static final String crLeadingZeroSec = "crleadingzerosecond";

    // date and time
    public static final String crDateThenTime = "crdatethentime";
    /**
     * Date-and-time orders are 2086 to 2089, shared with the unprefixed names below.
     */
    public static final String crTimeThenDate = "crtimethendate";
    public static final String crDateOnly = "crdateonly";
    public static final String crTimeOnly = "crtimeonly";
    
    // date and time enums without cr prefix
    public static final String dateThenTime = "datethentime";
    public static final String timeThenDate = "timethendate";
    public static final String dateOnly = "dateonly";
    public static final String timeOnly = "timeonly";
    
    // true or false
    public static final String crTrueOrFalse = "crtrueorfalse";
    /**
     * Boolean formats are 2092 to 2096, shared with the unprefixed names below.
     */
    public static final String crTOrF = "crtorf";
    public static final String crYesOrNo = "cryesorno";
    public static final String crYOrN = "cryorn";
    public static final String crOneOrZero = "croneorzero";
    
    // true or false enums without cr prefix
    public static final String trueOrFalse = "trueorfalse";
    public static final String tOrF = "torf";
    public static final String yesOrNo = "yesorno";
    public static final String yOrN = "yorn";
    public static final String oneOrZero = "oneorzero";
    
    //Date format and calendar type
    public static final String WindowsLong = "windowslong";
    /**
     * Unprefixed spellings of 2040 to 2045.
     */
    public static final String WindowsShort = "windowsshort";
    public static final String Custom = "custom";
    public static final String GregorianCal = "gregoriancalendar";
    public static final String GregorEngCal = "gregorianenglishcalendar";
    public static final String JapaneseCal = "japanesecalendar";
    
    //Date Order
    public static final String YearMonthDay = "yearmonthday";
    /**
     * Same text as DMY above, so it follows that name's registrations.
     */
    public static final String DayMonthYear = "daymonthyear";
    public static final String MonthDayYear = "monthdayyear";
    
    //Month
    public static final String NumericMonth = "numericmonth";
    /**
     * Unprefixed month formats, 2049 to 2053.
     */
    public static final String LeadZeroMonth = "leadingzeromonth";
    public static final String ShortMonth = "shortmonth";
    public static final String LongMonth = "longmonth";
    public static final String NoMonth = "nomonth";
    
    //Day
    public static final String NumericDay = "numericday";
    /**
     * Unprefixed day formats, 2054 to 2056.
     */
    public static final String LeadingZeroDay = "leadingzeroday";
    public static final String NoDay = "noday";
    
    //Year
    public static final String ShortYear = "shortyear";
    /**
     * Unprefixed year formats, 2057 to 2059.
     */
    public static final String LongYear = "longyear";
    public static final String NoYear = "noyear";
    
    //Era
    public static final String ShortEra = "shortera";
    /**
     * Unprefixed era formats, 2060 to 2062.
     */
    public static final String LongEra = "longera";
    public static final String NoEra = "noera";
    
    //Day of Week
    public static final String ShortDayOfWeek = "shortdayofweek";
    /**
     * Unprefixed day-of-week formats, 2063 to 2065.
     */
    public static final String LongDayOfWeek = "longdayofweek";
    public static final String NoDayOfWeek = "nodayofweek";
    
    //Day of Week Enclosure
    public static final String DOfWNotEnclos = "dayofweeknotenclosed";
    /**
     * Unprefixed enclosures, 2066 to 2070.
     */
    public static final String DOfWInParenth = "dayofweekinparentheses";
    public static final String DOfWInFWParent = "dayofweekinfwparentheses";
    public static final String DOfWInSquBra = "dayofweekinsquarebrackets";
    public static final String DOfWInFWSquBra = "dayofweekinfwsquarebrackets";
    
    //Day of Week Location
    public static final String LeadingDayOfW = "leadingdayofweek";
    public static final String TrailingDayOfW = "trailingdayofweek";
    
    //Hour
    public static final String TwelveHour = "twelvehour";
    /**
     * Unprefixed hour modes and AM/PM locations, 2073 to 2076.
     */
    public static final String TwentyFourHour = "twentyfourhour";
    
    //AM/PM Location
    public static final String AMPMBefore = "ampmbefore";
    public static final String AMPMAfter = "ampmafter";
    
    public static final String NoHour = "nohour";
    /**
     * Unprefixed hour formats, 2077 to 2079.
     */
    public static final String NumericHour = "numerichour";
    public static final String LeadingZeroH = "leadingzerohour";
    
    //Minute
    public static final String NoMinute = "nominute";
    /**
     * Unprefixed minute formats, 2080 to 2082.
     */
    public static final String NumericMinute = "numericminute";
    public static final String LeadingZeroMin = "leadingzerominute";
    
    //Second
    public static final String NoSecond = "nosecond";
    /**
     * Unprefixed second formats, 2083 to 2085.
     */
    public static final String NumericSecond = "numericsecond";
    public static final String LeadingZeroSec = "leadingzerosecond";
    /**
     * currentfieldvalue is 1507, the symbol getFunctionReturnType answers with the current field's
     * own value type.
     */
    public static final String CurrentFieldValue = "currentfieldvalue";
    public static final String DefaultAttribute = "defaultattribute";
    
    // crystal color
    public static final String CR_BLACK = "crblack";
    /**
     * Colors are 2117 (black) to 2133 (nocolor), with or without the cr prefix.
     */
    public static final String CR_MAROON = "crmaroon";
    public static final String CR_GREEN = "crgreen";
    public static final String CR_OLIVE = "crolive";
    public static final String CR_NAVY = "crnavy";
    public static final String CR_PURPLE = "crpurple";
    public static final String CR_TEAL = "crteal";
    public static final String CR_GRAY = "crgray";
    public static final String CR_SILVER = "crsilver";
    public static final String CR_RED = "crred";
    public static final String CR_LIME = "crlime";
    public static final String CR_YELLOW = "cryellow";
    public static final String CR_BLUE = "crblue";
    public static final String CR_FUCHSIA = "crfuchsia";
    public static final String CR_AQUA = "craqua";
    public static final String CR_WHITE = "crwhite";
    public static final String CR_NO_COLOR = "crnocolor";

    /**
     * color and rgb share 1330, whose only signature takes three numbers and returns a number;
     * rgba is registered as 1370.
     */
    public static final String COL = "color";
    public static final String RGB = "rgb";
    public static final String RGBA = "rgba";
    public static final String BLACK = "black";
    public static final String MAROON = "maroon";
    public static final String GREEN = "green";
    public static final String OLIVE = "olive";
    public static final String NAVY = "navy";
    public static final String PURPLE = "purple";
    public static final String TEAL = "teal";
    public static final String GRAY = "gray";
    public static final String SILVER = "silver";
    public static final String RED = "red";
    public static final String LIME = "lime";
    public static final String YELLOW = "yellow";
    public static final String BLUE = "blue";
    public static final String FUCHSIA = "fuchsia";
    public static final String AQUA = "aqua";
    public static final String WHITE = "white";
    public static final String NO_COLOR = "nocolor";

    // sort direction
    public static final String sortAscending ="ascending";
    /**
     * Sort directions are 2201 to 2203, with both spellings each.
     */
    public static final String sortDescending ="descending";
    public static final String sortOriginal = "original";
    
    public static final String sortCrAscending    = "crascendingorder";
    public static final String sortCrDescending = "crdescendingorder";
    public static final String sortCrOriginal   = "croriginalorder";
    
    // Underline and Strikethrough
    public static final String CR_NOLINE = "crnoline";
    /**
     * Line styles are 2150 to 2154.
     */
    public static final String CR_SINGLELINE = "crsingleline";
    public static final String CR_DOUBLELINE = "crdoubleline";
    public static final String CR_DASHEDLINE = "crdashedline";
    public static final String CR_DOTTEDLINE = "crdottedline";

    public static final String NOLINE = "noline";
    public static final String SINGLELINE = "singleline";
    public static final String DOUBLELINE = "doubleline";
    public static final String DASHEDLINE = "dashedline";
    public static final String DOTTEDLINE = "dottedline";

    // Font style
    public static final String CR_REGULAR = "crregular";
    /**
     * Font styles are 2160 to 2163.
     */
    public static final String CR_BOLD = "crbold";
    public static final String CR_ITALIC = "critalic";
    public static final String CR_BOLD_ITALIC = "crbolditalic";

    public static final String REGULAR = "regular";
    public static final String BOLD = "bold";
    public static final String ITALIC = "italic";
    public static final String BOLD_ITALIC = "bolditalic";

    // Alignment
    public static final String crDefaultHorAligned = "crdefaulthoraligned";
    /**
     * Horizontal alignments are 2170 to 2174; the vertical ones below are 2175 to 2177 and exist
     * only without prefix.
     */
    public static final String crLeftAligned = "crleftaligned";
    public static final String crCenteredHorizontally = "crcenteredhorizontally";
    public static final String crRightAligned = "crrightaligned";
    public static final String crJustified = "crjustified";

    public static final String DefaultHorAligned = "defaulthoraligned";
    public static final String LeftAligned = "leftaligned";
    public static final String CenteredHorizontally = "centeredhorizontally";
    public static final String RightAligned = "rightaligned";
    public static final String Justified = "justified";

    public static final String TOP = "top";
    public static final String CENTER_VERTICALLY = "centeredvertically";
    public static final String BOTTOM = "bottom";

    // Text formatting
    public static final String CR_UNINTERPRETED_TEXT = "cruninterpretedtext";
    /**
     * Text interpretations are 2180 to 2183.
     */
    public static final String CR_RTF_TEXT = "crrtftext";
    public static final String CR_HTML_TEXT = "crhtmltext";
    public static final String CR_ADVANCED_HTML_TEXT = "cradvancedhtmltext";

    public static final String UNINTERPRETED_TEXT = "uninterpretedtext";
    public static final String RTF_TEXT = "rtftext";
    public static final String HTML_TEXT = "htmltext";
    public static final String ADVANCED_HTML_TEXT = "advancedhtmltext";

    // Format Currency Symbol
    public static final String crNoCurrencySymbol = "crnocurrencysymbol";
    /**
     * Currency symbol placements are 2190 to 2196.
     */
    public static final String crFixedCurrencySymbol = "crfixedcurrencysymbol";
    public static final String crFloatCurrencySymbol = "crfloatingcurrencysymbol";
    public static final String crLeadCurrInsideNeg = "crleadingcurrencyinsidenegative";
    public static final String crLeadCurrOutsideNeg = "crleadingcurrencyoutsidenegative";
    public static final String crTrailCurrInsideNeg = "crtrailingcurrencyinsidenegative";
    public static final String crTrailCurrOutsideNeg = "crtrailingcurrencyoutsidenegative";

    // Format Negative Signs
    public static final String crNoNegativeSign = "crnonegativesign";
    /**
     * Negative sign formats are 2197 to 2200.
     */
    public static final String crLeadingMinus = "crleadingminus";
    public static final String crTrailingMinus = "crtrailingminus";
    public static final String crBracketedNegatives = "crbracketednegatives";

    // text rotation
    public static final String CR_ROTATE_0 = "crrotate0";
    /**
     * Rotations are 2213 to 2216.
     */
    public static final String CR_ROTATE_90 = "crrotate90";
    public static final String CR_ROTATE_180 = "crrotate180";
    public static final String CR_ROTATE_270 = "crrotate270";

    public static final String ROTATE_0 = "rotate0";
    public static final String ROTATE_90 = "rotate90";
    public static final String ROTATE_180 = "rotate180";
    public static final String ROTATE_270 = "rotate270";

    // graph glyphs
    public static final String CR_GLYPH_DEFAULT = "crglyphdefault";
    /**
     * Glyphs are registered as default 2217, left 2218, right 2219, down 2220 and up 2221, so left
     * precedes right in symbol order although right is declared first here.
     */
    public static final String CR_GLYPH_RIGHT = "crglyphright";
    public static final String CR_GLYPH_LEFT = "crglyphleft";
    public static final String CR_GLYPH_DOWN = "crglyphdown";
    public static final String CR_GLYPH_UP = "crglyphup";

    public static final String GLYPH_DEFAULT = "glyphdefault";
    public static final String GLYPH_RIGHT = "glyphright";
    public static final String GLYPH_LEFT = "glyphleft";
    public static final String GLYPH_DOWN = "glyphdown";
    public static final String GLYPH_UP = "glyphup";

    // Format Currency Symbol and Negative Signs without cr prefix
    public static final String NoCurrencySymbol = "nocurrencysymbol";
    /**
     * Unprefixed currency placements, 2190 to 2196.
     */
    public static final String FixedCurrencySymbol = "fixedcurrencysymbol";
    public static final String FloatCurrencySymbol = "floatingcurrencysymbol";
    public static final String LeadCurrInsideNeg = "leadingcurrencyinsidenegative";
    public static final String LeadCurrOutsideNeg = "leadingcurrencyoutsidenegative";
    public static final String TrailCurrInsideNeg = "trailingcurrencyinsidenegative";
    public static final String TrailCurrOutsideNeg = "trailingcurrencyoutsidenegative";
 
    /**
     * Unprefixed negative sign formats, 2197 to 2200.
     */
    public static final String NoNegativeSign = "nonegativesign";
    public static final String LeadingMinus = "leadingminus";
    public static final String TrailingMinus = "trailingminus";
    public static final String BracketedNegatives = "bracketednegatives";

    // Array function
    public static final String Array = "array";
    /**
     * Returns the entered name of an indexed group
     */
    public static final String GroupName = "groupname";
    
    /**
     * The store functions 1305 to 1309 take a string and then a value, and return the value's
     * type; storedatevar (1307), for instance, is {9, 11, 9}. The fetch functions 1310 to 1314
     * take only the string and return the stored type.
     */
    public static final String StoreNumberVar = "storenumbervar";
    public static final String StoreCurrencyVar = "storecurrencyvar";
    public static final String StoreBooleanVar = "storebooleanvar";
    public static final String StoreDateVar = "storedatevar";
    public static final String StoreStringVar = "storestringvar";
    public static final String FetchNumberVar = "fetchnumbervar";
    public static final String FetchCurrencyVar = "fetchcurrencyvar";
    public static final String FetchBooleanVar = "fetchbooleanvar";
    public static final String FetchDateVar = "fetchdatevar";
    public static final String FetchStringVar = "fetchstringvar";
    public static final String MakeArray = "makearray";
    public static final String Redim = "redim";

    /**
     * Financial functions 1050 to 1062: ddb 1050, fv 1051, ipmt 1052, irr 1053, mirr 1054, nper
     * 1055, npv 1056, pmt 1057, ppmt 1058, pv 1059, rate 1060, sln 1061, syd 1062. Their
     * signatures return 6 even where currency (7) arguments are accepted.
     */
    public static final String DDB = "ddb";

    public static final String FV = "fv";

    public static final String Pmt = "pmt";

    public static final String PPmt = "ppmt";

    public static final String IPmt = "ipmt";

    public static final String PV = "pv";

    public static final String NPV = "npv";

    public static final String NPer = "nper";

    public static final String MIRR = "mirr";

    /**
     * irr takes a number or currency array (262 or 263), optionally followed by a number.
     */
    public static final String IRR = "irr";

    public static final String Rate = "rate";

    public static final String SLN = "sln";

    public static final String SYD = "syd";

    public static final String EvaluateAfter = "evaluateafter";
    public static final String BeforeReadingRecords = "beforereadingrecords";
    public static final String WhileReadingRecords = "whilereadingrecords";
    public static final String WhilePrintingRecords = "whileprintingrecords";

    //constants
    public static final String nullLiteral = "null";

    /**
     * The system time and date format names are 2222 to 2227, above "null" at 2400 only in name
     * order, not in symbol.
     */
    public static final String useSystemLongTime = "longtimeformat";
    public static final String useSystemMediumTime = "mediumtimeformat";
    public static final String useSystemShortTime = "shorttimeformat";
    public static final String useSystemLongDate = "longdateformat";
    public static final String useSystemMediumDate = "mediumdateformat";
    public static final String useSystemShortDate = "shortdateformat";

    /**
     * usecustomformat is 2228.
     */
    public static final String useCustomFormat = "usecustomformat";

    /**
     * Number format names are 2229 to 2232.
     */
    public static final String integerNumberFormat = "integernumberformat";
    public static final String fractionalNumberFormat = "fractionalnumberformat";
    public static final String percentNumberFormat = "percentnumberformat";
    public static final String currencyNumberFormat = "currencynumberformat";

    // group conditions
    private static final String GROUP_CONDITION_ANY_CHANGE = "any change";
    /**
     * Keys of GROUP_CONDITION only; addEntry never sees them. Values restart at 0 for the second
     * set, so "change to yes" and "weekly" both map to 1.
     */
    private static final String GROUP_CONDITION_CHANGE_TO_YES = "change to yes";
    private static final String GROUP_CONDITION_CHANGE_TO_NO = "change to no";
    private static final String GROUP_CONDITION_EVERY_YES = "every yes";
    private static final String GROUP_CONDITION_EVERY_NO = "every no";
    private static final String GROUP_CONDITION_NEXT_IS_YES = "next is yes";
    private static final String GROUP_CONDITION_NEXT_IS_NO = "next is no";
    private static final String GROUP_CONDITION_DAILY = "daily";
    private static final String GROUP_CONDITION_WEEKLY = "weekly";
    private static final String GROUP_CONDITION_BIWEEKLY = "biweekly";
    private static final String GROUP_CONDITION_SEMIMONTHLY = "semimonthly";
    private static final String GROUP_CONDITION_MONTHLY = "monthly";
    private static final String GROUP_CONDITION_QUARTERLY = "quarterly";
    private static final String GROUP_CONDITION_SEMIANNUALLY = "semiannually";
    private static final String GROUP_CONDITION_ANNUALLY = "annually";
    private static final String GROUP_CONDITION_BY_SECOND = "by second";
    private static final String GROUP_CONDITION_BY_MINUTE = "by minute";
    private static final String GROUP_CONDITION_BY_HOUR = "by hour";
    private static final String GROUP_CONDITION_BY_AMPM = "by ampm";

    // formats used in the totext function
    public static final String toTextDateShort = "systemshort";
    /**
     * The totext format names are 2233 to 2235 and 2237 to 2241.
     */
    public static final String toTextDateMedium = "systemmedium";
    public static final String toTextDateLong = "systemlong";
    public static final String toTextNumberInteger = "integerformat";
    public static final String toTextNumberDecimal = "decimalformat";
    public static final String toTextNumberPercent = "percentformat";
    public static final String toTextNumberScientific = "scientificformat";
    public static final String toTextNumberEngineer = "engineerformat";

    /**
     * Package-private, unlike the other names; registered as 1511 to 1513, which are below 1600
     * and so count as built-in for addUserDefinedFunction.
     */
    static final String WEB_USER_NAME = "webusername";
    static final String IS_WEB_USER_IN_ROLE = "iswebuserinrole";
    static final String FIRE_ACCESS_DENIED = "fireaccessdenied";
    
    
    /**
     * Public, mutable map filled in the static block. Its values overlap between the two sets (0
     * to 6 and 0 to 11), so a value alone doesn't tell which set its key came from.
     */
    public static final HashMap<String, Integer> GROUP_CONDITION = new HashMap<String, Integer>();

    /**
     * Runs once when the class is initialized, after the field initializers declared above it. It
     * registers identifiers first, then group conditions, then signatures. Order matters within
     * each part: later addEntry calls replace earlier map entries, and later signatures are tried
     * after earlier ones.
     */
    static
    {
        // Function symbols here lie between 1000 and 1599 and constants from 2000 up. Identifiers
        // sharing a symbol are aliases, and the alias registered last becomes the symbol's reverse
        // entry.
        addEntry( "abs", 1000 );
        addEntry( "aged0to30days", 1151 );
        addEntry( "aged31to60days", 1152 );
        addEntry( "aged61to90days", 1153 );
        addEntry( "alldatesfromtoday", 1149 );
        addEntry( "alldatesfromtomorrow", 1150 );
        addEntry( "alldatestotoday", 1147 );
        addEntry( "alldatestoyesterday", 1148 );
        addEntry( "asc", 1091 );
        addEntry( "ascw", 1097 );
        addEntry( "atn", 1009 );
        addEntry( "bytetotext", 1275 );
        addEntry( "bytesfromfile", 1332 );
        addEntry( "cbool", 1190 );
        addEntry( "ccur", 1192 );
        addEntry( "cdate", 1103 );
        addEntry( "cdbl", 1078 );
        addEntry( "cdatetime", 1105 );
        addEntry( "cstr", 1079 );
        addEntry( "ctime", 1104 );
        addEntry( "calendar1stqtr", 1159 );
        addEntry( "calendar2ndqtr", 1160 );
        addEntry( "calendar3rdqtr", 1161 );
        addEntry( "calendar4thqtr", 1162 );
        addEntry( "calendar1sthalf", 1163 );
        addEntry( "calendar2ndhalf", 1164 );
        addEntry( "chr", 1090 );
        addEntry( "chrw", 1096 );
        addEntry( "cos", 1007 );
        addEntry( "currentdate", 1100 );
        // Registered after "currentdate", so 1100 maps back to "today".
        addEntry( "today", 1100 );
        addEntry( "currenttime", 1101 );
        addEntry( "currentdatetime", 1102 );
        addEntry( "currentdrilldownlevel", 1510 );
        // Registered second, so 1510 maps back to "drilldowngrouplevel".
        addEntry( "drilldowngrouplevel", 1510 );
        addEntry( "datatime", 1245 );
        addEntry( "datadate", 1244 );
        addEntry( "date", 1103 );
        addEntry( "dateadd", 1124 );
        addEntry( "datediff", 1125 );
        addEntry( "datepart", 1126 );
        addEntry( "dateserial", 1103 );
        addEntry( "datetime", 1105 );
        // Fourth name for 1103, after cdate, date and dateserial; being last, it is what 1103 maps
        // back to.
        addEntry( "datevalue", 1103 );
        addEntry( "datetimevalue", 1108 );
        // Second registration of the same name: lookups now return 1105, and 1105 maps back to
        // "datetimevalue" instead of "datetime". 1108 still maps back to this name as well.
        addEntry( "datetimevalue", 1105 );
        addEntry( "datetimewithtimezoneoffset", 1360 );
        addEntry( "timewithtimezoneoffset", 1361 );
        addEntry( "day", 1116 );
        addEntry( "dayofweek", 1117 );
        addEntry( "dateto2000", 1260 );
        addEntry( "debug", 1334 );
        addEntry( "datetimetoseconds", 1304 );
        addEntry( "dtstodate", 1266 );
        addEntry( "dtstodatetime", 1300 );
        addEntry( "dtstoseconds", 1268 );
        addEntry( "dtstotimefield", 1301 );
        addEntry( "dtstotimestring", 1267 );
        addEntry( "dtsto2000", 1261 );
        addEntry( "datetimeto2000", 1299 );
        addEntry( "datetimetodate", 1302 );
        addEntry( "datetimetotime", 1303 );
        addEntry( "escape", 1338 );
        // These three names get 2210 to 2212 here and 2046 to 2048 further down. The later put
        // wins for name lookups, while 2210 to 2212 keep mapping back to these names.
        addEntry( "yearmonthday", 2210 );
        addEntry( "daymonthyear", 2211 );
        addEntry( "monthdayyear", 2212 );
        addEntry( "exp", 1012 );
        addEntry( "extractstring", 1272 );
        addEntry( "fileauthor", 1249 );
        addEntry( "filecreationdate", 1250 );
        addEntry( "fileformat", 1251 );
        addEntry( "fix", 1004 );
        addEntry( "filename", 1248 );
        addEntry( "groupnumber", 1229 );
        addEntry( "fraccrecturnover", 1291 );
        addEntry( "frcashflowvstotaldebt", 1284 );
        addEntry( "frcurrentratio", 1276 );
        addEntry( "frdebtequityratio", 1278 );
        addEntry( "frdividendyield", 1294 );
        addEntry( "frearningspercommonshare", 1290 );
        addEntry( "frequityvstotalassets", 1279 );
        addEntry( "frgrossprofitmargin", 1281 );
        addEntry( "frinterestcoverage", 1283 );
        addEntry( "frinventoryturnover", 1292 );
        addEntry( "frnetprofitmargin", 1280 );
        addEntry( "froperatingprofitmargin", 1282 );
        addEntry( "frpriceearningsratio", 1293 );
        addEntry( "frquickratio", 1277 );
        addEntry( "frreturnoncommonequity", 1289 );
        addEntry( "frreturnonequity", 1285 );
        addEntry( "frreturnoninvestedcapital", 1288 );
        addEntry( "frreturnonnetfixedassets", 1286 );
        addEntry( "frreturnontotalassets", 1287 );
        addEntry( "groupselection", 1231 );
        addEntry( "hasvalue", 1521 );
        addEntry( "hour", 1118 );
        addEntry( "indexof", 1335 );
        addEntry( "inrepeatedgroupheader", 1232 );
        addEntry( "instr", 1083 );
        addEntry( "instrrev", 1084 );
        addEntry( "int", 1002 );
        addEntry( "isarray", 1340 );
        addEntry( "isdate", 1111 );
        addEntry( "isdatetime", 1113 );
        addEntry( "isnull", 1222 );
        addEntry( "isnumeric", 1077 );
        addEntry( "istime", 1112 );
        addEntry( "last7days", 1143 );
        addEntry( "lastfullweek", 1145 );
        addEntry( "last4weekstosun", 1144 );
        addEntry( "lastfullmonth", 1146 );
        addEntry( "lastyearmtd", 1165 );
        addEntry( "lastyearytd", 1166 );
        addEntry( "lbound", 1339 );
        addEntry( "left", 1087 );
        addEntry( "length", 1070 );
        // Registered after "length", so 1070 maps back to "len".
        addEntry( "len", 1070 );
        addEntry( "log", 1013 );
        addEntry( "lookslike", 1297 );
        addEntry( "lowercase", 1075 );
        // Registered after "lowercase", so 1075 maps back to "lcase".
        addEntry( "lcase", 1075 );
        addEntry( "ltrim", 1072 );
        addEntry( "matches", 1520 );
        addEntry( "mid", 1086 );
        addEntry( "minute", 1119 );
        addEntry( "modificationdate", 1242 );
        addEntry( "modificationtime", 1243 );
        addEntry( "month", 1115 );
        addEntry( "monthname", 1121 );
        addEntry( "monthtodate", 1141 );
        addEntry( "next", 1221 );
        // Registered after "next", so 1221 maps back to "nextvalue".
        addEntry( "nextvalue", 1221 );
        addEntry( "nextisnull", 1224 );
        addEntry( "next30days", 1155 );
        addEntry( "next31to60days", 1156 );
        addEntry( "next61to90days", 1157 );
        addEntry( "next91to365days", 1158 );
        addEntry( "now", 1295 );
        // Shares 1077 with isnumeric and, being registered later, owns its reverse entry.
        addEntry( "numerictext", 1077 );
        addEntry( "onfirstrecord", 1233 );
        addEntry( "onlastrecord", 1234 );
        addEntry( "afterlastdetail", 1236 );
        addEntry( "over90days", 1154 );
        addEntry( "pagenumber", 1225 );
        addEntry( "actualpagenumber", 1514 );
        addEntry( "pagenofm", 1227 );
        addEntry( "picture", 1296 );
        addEntry( "previous", 1220 );
        // Registered after "previous", so 1220 maps back to "previousvalue".
        addEntry( "previousvalue", 1220 );
        addEntry( "previousisnull", 1223 );
        addEntry( "printdate", 1240 );
        addEntry( "printtime", 1241 );
        addEntry( "propercase", 1098 );
        addEntry( "recordnumber", 1228 );
        addEntry( "recordcount", 1235 );
        addEntry( "recordselection", 1230 );
        addEntry( "remainder", 1005 );
        addEntry( "replace", 1093 );
        addEntry( "replicatestring", 1081 );
        addEntry( "reportcomments", 1247 );
        addEntry( "reporttitle", 1246 );
        addEntry( "right", 1088 );
        addEntry( "rnd", 1014 );
        addEntry( "round", 1003 );
        addEntry( "rtrim", 1073 );
        addEntry( "second", 1120 );
        addEntry( "sectionposition", 1237 );
        addEntry( "sgn", 1001 );
        addEntry( "sin", 1006 );
        addEntry( "soundex", 1298 );
        addEntry( "space", 1082 );
        addEntry( "split", 1095 );
        addEntry( "sqr", 1011 );
        addEntry( "servername", 1336 );
        addEntry( "strcmp", 1085 );
        addEntry( "strreverse", 1076 );
        addEntry( "tan", 1008 );
        addEntry( "textfromfile", 1252 );
        addEntry( "time", 1104 );
        // Third name for 1104 after ctime and time; 1104 maps back to "timevalue".
        addEntry( "timevalue", 1104 );
        addEntry( "timer", 1123 );
        addEntry( "timeserial", 1110 );
        addEntry( "todate", 1362 );
        addEntry( "todatetime", 1364 );
        // Registered after "cdbl", so 1078 maps back to "tonumber".
        addEntry( "tonumber", 1078 );
        addEntry( "totalpagecount", 1226 );
        // Registered after "cstr", so 1079 maps back to "totext".
        addEntry( "totext", 1079 );
        addEntry( "totextfixed", 1530 );
        addEntry( "totime", 1363 );
        addEntry( "towords", 1080 );
        addEntry( "translate", 1333 );
        addEntry( "translatefixed", 1341 );
        addEntry( "trim", 1071 );
        // Registered after "ltrim", as trimright is after rtrim, so 1072 and 1073 map back to the
        // trim spellings.
        addEntry( "trimleft", 1072 );
        addEntry( "trimright", 1073 );
        // Registered after "fix", so 1004 maps back to "truncate".
        addEntry( "truncate", 1004 );
        addEntry( "unixtimestamptodatetime", 1515 );
        addEntry( "unescape", 1337 );
        addEntry( "uppercase", 1074 );
        // Registered after "uppercase", so 1074 maps back to "ucase".
        addEntry( "ucase", 1074 );
        addEntry( "username", 1253 );
        addEntry( "val", 1089 );
        // Shares 1117 with dayofweek and, being later, owns its reverse entry.
        addEntry( "weekday", 1117 );
        addEntry( "weekdayname", 1122 );
        addEntry( "weektodatefromsun", 1140 );
        addEntry( "year", 1114 );
        addEntry( "yeartodate", 1142 );
        addEntry( "defaultcurrencysymbol", 1509 );
        addEntry( "sum", 1020 );
        addEntry( "average", 1021 );
        addEntry( "variance", 1024 );
        addEntry( "stddev", 1022 );
        addEntry( "maximum", 1026 );
        addEntry( "minimum", 1027 );
        addEntry( "count", 1028 );
        addEntry( "populationvariance", 1025 );
        addEntry( "populationstddev", 1023 );
        addEntry( "distinctcount", 1029 );
        addEntry( "median", 1033 );
        addEntry( "nthlargest", 1035 );
        addEntry( "nthsmallest", 1036 );
        addEntry( "mode", 1037 );
        addEntry( "nthmostfrequent", 1038 );
        addEntry( "percentofsum", 1039 );
        addEntry( "percentofaverage", 1040 );
        addEntry( "percentofcount", 1043 );
        addEntry( "percentofdistinctcount", 1044 );
        addEntry( "percentofmaximum", 1041 );
        addEntry( "percentofminimum", 1042 );
        addEntry( "weightedaverage", 1032 );
        addEntry( "covariance", 1031 );
        addEntry( "correlation", 1030 );
        addEntry( "pthpercentile", 1034 );
        addEntry( "ubound", 1171 );
        addEntry( "join", 1094 );
        addEntry( "filter", 1092 );
        addEntry( "iif", 1201 );
        addEntry( "choose", 1200 );
        addEntry( "switch", 1202 );
        addEntry( "ddb", 1050 );
        addEntry( "fv", 1051 );
        addEntry( "pmt", 1057 );
        addEntry( "ppmt", 1058 );
        addEntry( "ipmt", 1052 );
        addEntry( "pv", 1059 );
        addEntry( "npv", 1056 );
        addEntry( "nper", 1055 );
        addEntry( "mirr", 1054 );
        addEntry( "irr", 1053 );
        addEntry( "rate", 1060 );
        addEntry( "sln", 1061 );
        addEntry( "syd", 1062 );
        addEntry( "storenumbervar", 1305 );
        addEntry( "storecurrencyvar", 1308 );
        addEntry( "storebooleanvar", 1309 );
        addEntry( "storedatevar", 1307 );
        addEntry( "storestringvar", 1306 );
        addEntry( "fetchnumbervar", 1310 );
        addEntry( "fetchcurrencyvar", 1313 );
        addEntry( "fetchbooleanvar", 1314 );
        addEntry( "fetchdatevar", 1312 );
        addEntry( "fetchstringvar", 1311 );
        addEntry( "groupname", 1331 );
        addEntry( "crpi", 2010 );
        // Registered after "crpi", so 2010 maps back to "pi"; "usesystem" likewise owns 2011.
        addEntry( "pi", 2010 );
        addEntry( "crusesystem", 2011 );
        addEntry( "usesystem", 2011 );

        // days of the week
        addEntry( "crsunday", 2020 );
        // Within each weekday the cr name comes first, so the plain name takes the reverse entry.
        // For 2020 to 2022 the first-week names below replace it again.
        addEntry( "crmonday", 2021 );
        addEntry( "crtuesday", 2022 );
        addEntry( "crwednesday", 2023 );
        addEntry( "crthursday", 2024 );
        addEntry( "crfriday", 2025 );
        addEntry( "crsaturday", 2026 );
        addEntry( "sunday", 2020 );
        addEntry( "monday", 2021 );
        addEntry( "tuesday", 2022 );
        addEntry( "wednesday", 2023 );
        addEntry( "thursday", 2024 );
        addEntry( "friday", 2025 );
        addEntry( "saturday", 2026 );
        // first week of
        addEntry( "crfirstjan1", 2020 );
        // The plain first-week names are registered last, so 2020 to 2022 map back to "firstjan1",
        // "firstfourdays" and "firstfullweek", while 2023 to 2026 keep the plain weekday names.
        addEntry( "crfirstfourdays", 2021 );
        addEntry( "crfirstfullweek", 2022 );
        addEntry( "firstjan1", 2020 );
        addEntry( "firstfourdays", 2021 );
        addEntry( "firstfullweek", 2022 );
        // Date format and calendar type
        addEntry( "crwindowslong", 2040 );
        // The plain format names registered further down take over the reverse entries of 2040 to
        // 2045.
        addEntry( "crwindowsshort", 2041 );
        addEntry( "crcustom", 2042 );
        addEntry( "crgregoriancalendar", 2043 );
        addEntry( "crgregorianenglishcalendar", 2044 );
        addEntry( "crjapanesecalendar", 2045 );
        // Date order
        addEntry( "cryearmonthday", 2046 );
        // These cr date-order names own 2046 to 2048 only until the plain names are registered
        // again below.
        addEntry( "crdaymonthyear", 2047 );
        addEntry( "crmonthdayyear", 2048 );
        // Month
        addEntry( "crnumericmonth", 2049 );
        addEntry( "crleadingzeromonth", 2050 );
        addEntry( "crshortmonth", 2051 );
        addEntry( "crlongmonth", 2052 );
        addEntry( "crnomonth", 2053 );
        // Day
        addEntry( "crnumericday", 2054 );
        addEntry( "crleadingzeroday", 2055 );
        addEntry( "crnoday", 2056 );
        // Year
        addEntry( "crshortyear", 2057 );
        addEntry( "crlongyear", 2058 );
        addEntry( "crnoyear", 2059 );
        // Era
        addEntry( "crshortera", 2060 );
        addEntry( "crlongera", 2061 );
        addEntry( "crnoera", 2062 );
        // Day of week
        addEntry( "crshortdayofweek", 2063 );
        addEntry( "crlongdayofweek", 2064 );
        addEntry( "crnodayofweek", 2065 );
        // Day of week enclosure
        addEntry( "crdayofweeknotenclosed", 2066 );
        addEntry( "crdayofweekinparentheses", 2067 );
        addEntry( "crdayofweekinfwparentheses", 2068 );
        addEntry( "crdayofweekinsquarebrackets", 2069 );
        addEntry( "crdayofweekinfwsquarebrackets", 2070 );
        // Day of week location
        addEntry( "crleadingdayofweek", 2071 );
        addEntry( "crtrailingdayofweek", 2072 );
        // hour
        addEntry( "crtwelvehour", 2073 );
        addEntry( "crtwentyfourhour", 2074 );
        // AM PM location
        addEntry( "crampmbefore", 2075 );
        addEntry( "crampmafter", 2076 );
        // hour syntax format
        addEntry( "crnohour", 2077 );
        addEntry( "crnumerichour", 2078 );
        addEntry( "crleadingzerohour", 2079 );
        // minute
        addEntry( "crnominute", 2080 );
        addEntry( "crnumericminute", 2081 );
        addEntry( "crleadingzerominute", 2082 );
        // second
        addEntry( "crnosecond", 2083 );
        addEntry( "crnumericsecond", 2084 );
        addEntry( "crleadingzerosecond", 2085 );
        // Date and Time
        addEntry( "crdatethentime", 2086 );
        addEntry( "crtimethendate", 2087 );
        addEntry( "crdateonly", 2088 );
        addEntry( "crtimeonly", 2089 );
        addEntry( "datethentime", 2086 );
        addEntry( "timethendate", 2087 );
        addEntry( "dateonly", 2088 );
        addEntry( "timeonly", 2089 );
        // True Or False
        addEntry( "trueorfalse", 2092 );
        // Here the plain names come first, so the cr spellings registered next own the reverse
        // entries of 2092 to 2096.
        addEntry( "torf", 2093 );
        addEntry( "yesorno", 2094 );
        addEntry( "yorn", 2095 );
        addEntry( "oneorzero", 2096 );
        addEntry( "crtrueorfalse", 2092 );
        addEntry( "crtorf", 2093 );
        addEntry( "cryesorno", 2094 );
        addEntry( "cryorn", 2095 );
        addEntry( "croneorzero", 2096 );
        // Date format and calendar type
        addEntry( "windowslong", 2040 );
        // Registered after the cr spellings, so 2040 to 2045 map back to these plain names.
        addEntry( "windowsshort", 2041 );
        addEntry( "custom", 2042 );
        addEntry( "gregoriancalendar", 2043 );
        addEntry( "gregorianenglishcalendar", 2044 );
        addEntry( "japanesecalendar", 2045 );
        // Date order
        addEntry( "yearmonthday", 2046 );
        // This second registration makes the plain date-order names resolve to 2046 to 2048, the
        // same symbols as the cr names. Coming later, the plain names are also what those symbols
        // map back to.
        addEntry( "daymonthyear", 2047 );
        addEntry( "monthdayyear", 2048 );
        // Month
        addEntry( "numericmonth", 2049 );
        addEntry( "leadingzeromonth", 2050 );
        addEntry( "shortmonth", 2051 );
        addEntry( "longmonth", 2052 );
        addEntry( "nomonth", 2053 );
        // Day
        addEntry( "numericday", 2054 );
        addEntry( "leadingzeroday", 2055 );
        addEntry( "noday", 2056 );
        // Year
        addEntry( "shortyear", 2057 );
        addEntry( "longyear", 2058 );
        addEntry( "noyear", 2059 );
        // Era
        addEntry( "shortera", 2060 );
        addEntry( "longera", 2061 );
        addEntry( "noera", 2062 );
        // Day of week
        addEntry( "shortdayofweek", 2063 );
        addEntry( "longdayofweek", 2064 );
        addEntry( "nodayofweek", 2065 );
        // Day of week enclosure
        addEntry( "dayofweeknotenclosed", 2066 );
        addEntry( "dayofweekinparentheses", 2067 );
        addEntry( "dayofweekinfwparentheses", 2068 );
        addEntry( "dayofweekinsquarebrackets", 2069 );
        addEntry( "dayofweekinfwsquarebrackets", 2070 );
        // Day of week location
        addEntry( "leadingdayofweek", 2071 );
        addEntry( "trailingdayofweek", 2072 );
        // hour syntax format
        addEntry( "twelvehour", 2073 );
        addEntry( "twentyfourhour", 2074 );
        addEntry( "ampmbefore", 2075 );
        addEntry( "ampmafter", 2076 );
        addEntry( "nohour", 2077 );
        addEntry( "numerichour", 2078 );
        addEntry( "leadingzerohour", 2079 );
        // minute syntax format
        addEntry( "nominute", 2080 );
        addEntry( "numericminute", 2081 );
        addEntry( "leadingzerominute", 2082 );
        // second
        addEntry( "nosecond", 2083 );
        addEntry( "numericsecond", 2084 );
        addEntry( "leadingzerosecond", 2085 );
        // colors
        addEntry( "color", 1330 );
        // rgb is registered after color, so 1330 maps back to "rgb".
        addEntry( "rgb", 1330 );
        addEntry( "rgba", 1370 );
        // The cr color spellings below are registered afterwards and take over the reverse entries
        // of 2117 to 2133.
        addEntry( "black", 2117 );
        addEntry( "maroon", 2118 );
        addEntry( "green", 2119 );
        addEntry( "olive", 2120 );
        addEntry( "navy", 2121 );
        addEntry( "purple", 2122 );
        addEntry( "teal", 2123 );
        addEntry( "gray", 2124 );
        addEntry( "silver", 2125 );
        addEntry( "red", 2126 );
        addEntry( "lime", 2127 );
        addEntry( "yellow", 2128 );
        addEntry( "blue", 2129 );
        addEntry( "fuchsia", 2130 );
        addEntry( "aqua", 2131 );
        addEntry( "white", 2132 );
        addEntry( "nocolor", 2133 );

        // Sort direction
        addEntry( "ascending", 2201 );
        addEntry( "descending", 2202 );
        addEntry( "original", 2203 );
        addEntry( "crascendingorder", 2201 );
        addEntry( "crdescendingorder", 2202 );
        addEntry( "croriginalorder", 2203 );

        // crystal colors
        addEntry( "crblack", 2117 );
        addEntry( "crmaroon", 2118 );
        addEntry( "crgreen", 2119 );
        addEntry( "crolive", 2120 );
        addEntry( "crnavy", 2121 );
        addEntry( "crpurple", 2122 );
        addEntry( "crteal", 2123 );
        addEntry( "crgray", 2124 );
        addEntry( "crsilver", 2125 );
        addEntry( "crred", 2126 );
        addEntry( "crlime", 2127 );
        addEntry( "cryellow", 2128 );
        addEntry( "crblue", 2129 );
        addEntry( "crfuchsia", 2130 );
        addEntry( "craqua", 2131 );
        addEntry( "crwhite", 2132 );
        addEntry( "crnocolor", 2133 );

        // fonts properties
        addEntry( "crregular", 2160 );
        // Font and line styles register the cr names first, so the plain names own the reverse
        // entries, unlike the colors.
        addEntry( "crbold", 2161 );
        addEntry( "critalic", 2162 );
        addEntry( "crbolditalic", 2163 );
        addEntry( "regular", 2160 );
        addEntry( "bold", 2161 );
        addEntry( "italic", 2162 );
        addEntry( "bolditalic", 2163 );
        addEntry( "crnoline", 2150 );
        addEntry( "crsingleline", 2151 );
        addEntry( "crdoubleline", 2152 );
        addEntry( "crdashedline", 2153 );
        addEntry( "crdottedline", 2154 );
        addEntry( "noline", 2150 );
        addEntry( "singleline", 2151 );
        addEntry( "doubleline", 2152 );
        addEntry( "dashedline", 2153 );
        addEntry( "dottedline", 2154 );
        // text alignment
        addEntry( "defaulthoraligned", 2170 );
        // Here the plain alignment names come first, so the cr spellings own 2170 to 2174 in the
        // reverse map.
        addEntry( "leftaligned", 2171 );
        addEntry( "centeredhorizontally", 2172 );
        addEntry( "rightaligned", 2173 );
        addEntry( "justified", 2174 );
        addEntry( "crdefaulthoraligned", 2170 );
        addEntry( "crleftaligned", 2171 );
        addEntry( "crcenteredhorizontally", 2172 );
        addEntry( "crrightaligned", 2173 );
        addEntry( "crjustified", 2174 );
        // The vertical alignments have no cr spelling.
        addEntry( "top", 2175 );
        addEntry( "centeredvertically", 2176 );
        addEntry( "bottom", 2177 );
        // text interpretation
        addEntry( "cruninterpretedtext", 2180 );
        // cr first, so 2180 to 2183 map back to the plain names.
        addEntry( "crrtftext", 2181 );
        addEntry( "crhtmltext", 2182 );
        addEntry( "cradvancedhtmltext", 2183 );
        addEntry( "uninterpretedtext", 2180 );
        addEntry( "rtftext", 2181 );
        addEntry( "htmltext", 2182 );
        addEntry( "advancedhtmltext", 2183 );
        // currency symbol and negative sign
        addEntry( "crnocurrencysymbol", 2190 );
        // The plain spellings registered further down take over the reverse entries of 2190 to
        // 2200.
        addEntry( "crfixedcurrencysymbol", 2191 );
        addEntry( "crfloatingcurrencysymbol", 2192 );
        addEntry( "crleadingcurrencyinsidenegative", 2193 );
        addEntry( "crleadingcurrencyoutsidenegative", 2194 );
        addEntry( "crtrailingcurrencyinsidenegative", 2195 );
        addEntry( "crtrailingcurrencyoutsidenegative", 2196 );
        addEntry( "crnonegativesign", 2197 );
        addEntry( "crleadingminus", 2198 );
        addEntry( "crtrailingminus", 2199 );
        addEntry( "crbracketednegatives", 2200 );
        // text rotation
        addEntry( "crrotate0", 2213 );
        // cr first, so 2213 to 2216 map back to the plain rotation names.
        addEntry( "crrotate90", 2214 );
        addEntry( "crrotate180", 2215 );
        addEntry( "crrotate270", 2216 );
        addEntry( "rotate0", 2213 );
        addEntry( "rotate90", 2214 );
        addEntry( "rotate180", 2215 );
        addEntry( "rotate270", 2216 );
        // graph glyphs
        addEntry( "crglyphdefault", 2217 );
        // Right gets 2219 and left 2218, the reverse of their order on these lines.
        addEntry( "crglyphright", 2219 );
        addEntry( "crglyphleft", 2218 );
        addEntry( "crglyphdown", 2220 );
        addEntry( "crglyphup", 2221 );
        addEntry( "glyphdefault", 2217 );
        addEntry( "glyphright", 2219 );
        addEntry( "glyphleft", 2218 );
        addEntry( "glyphdown", 2220 );
        addEntry( "glyphup", 2221 );
        addEntry( "nocurrencysymbol", 2190 );
        addEntry( "fixedcurrencysymbol", 2191 );
        addEntry( "floatingcurrencysymbol", 2192 );
        addEntry( "leadingcurrencyinsidenegative", 2193 );
        addEntry( "leadingcurrencyoutsidenegative", 2194 );
        addEntry( "trailingcurrencyinsidenegative", 2195 );
        addEntry( "trailingcurrencyoutsidenegative", 2196 );
        addEntry( "nonegativesign", 2197 );
        addEntry( "leadingminus", 2198 );
        addEntry( "trailingminus", 2199 );
        addEntry( "bracketednegatives", 2200 );
        //constants
        addEntry( "null", 2400 );
        // inetlog, inetstop and inetpagecount are function symbols 1500, 1503 and 1504, below
        // 1600, so user-defined functions cannot take these names.
        addEntry( "inetlog", 1500 );
        addEntry( "inetstop", 1503 );
        addEntry( "inetpagecount", 1504 );
        // 1507 has no signature entry; getFunctionReturnType answers it from the current field.
        addEntry( "currentfieldvalue", 1507 );

        // locales
        addEntry( "contentlocale", 1352 );
        // The locale and time zone functions use 1350 to 1353.
        addEntry( "printtimezone", 1350 );
        addEntry( "datatimezone", 1351 );
        addEntry( "selectionlocale", 1353 );

        // These constants continue the 2200s range after the rotation and glyph symbols, up to
        // 2232 for the number formats.
        addEntry( "longtimeformat", 2222 );
        addEntry( "mediumtimeformat", 2223 );
        addEntry( "shorttimeformat", 2224 );
        addEntry( "longdateformat", 2225 );
        addEntry( "mediumdateformat", 2226 );
        addEntry( "shortdateformat", 2227 );

        addEntry( "usecustomformat", 2228 );

        addEntry( "integernumberformat", 2229 );
        addEntry( "fractionalnumberformat", 2230 );
        addEntry( "percentnumberformat", 2231 );
        addEntry( "currencynumberformat", 2232 );

        // Registered as functions below 1600.
        addEntry( "webusername", 1511 );
        addEntry( "iswebuserinrole", 1512 );
        addEntry( "fireaccessdenied", 1513 );

        // The totext format constants use 2233 to 2235 and 2237 to 2241.
        addEntry( "systemshort", 2233 );
        addEntry( "systemmedium", 2234 );
        addEntry( "systemlong", 2235 );

        addEntry( "integerformat", 2237 );
        addEntry( "decimalformat", 2238 );
        addEntry( "percentformat", 2239 );
        addEntry( "scientificformat", 2240 );
        addEntry( "engineerformat", 2241 );

        // First set: change conditions numbered 0 to 6.
        GROUP_CONDITION.put( GROUP_CONDITION_ANY_CHANGE, 0 );
        GROUP_CONDITION.put( GROUP_CONDITION_CHANGE_TO_YES, 1 );
        GROUP_CONDITION.put( GROUP_CONDITION_CHANGE_TO_NO, 2 );
        GROUP_CONDITION.put( GROUP_CONDITION_EVERY_YES, 3 );
        GROUP_CONDITION.put( GROUP_CONDITION_EVERY_NO, 4 );
        GROUP_CONDITION.put( GROUP_CONDITION_NEXT_IS_YES, 5 );
        GROUP_CONDITION.put( GROUP_CONDITION_NEXT_IS_NO, 6 );
        // Second set: date-time intervals, restarting at 0 and running to 11.
        GROUP_CONDITION.put( GROUP_CONDITION_DAILY, 0 );
        GROUP_CONDITION.put( GROUP_CONDITION_WEEKLY, 1 );
        GROUP_CONDITION.put( GROUP_CONDITION_BIWEEKLY, 2 );
        GROUP_CONDITION.put( GROUP_CONDITION_SEMIMONTHLY, 3 );
        GROUP_CONDITION.put( GROUP_CONDITION_MONTHLY, 4 );
        GROUP_CONDITION.put( GROUP_CONDITION_QUARTERLY, 5 );
        GROUP_CONDITION.put( GROUP_CONDITION_SEMIANNUALLY, 6 );
        GROUP_CONDITION.put( GROUP_CONDITION_ANNUALLY, 7 );
        GROUP_CONDITION.put( GROUP_CONDITION_BY_SECOND, 8 );
        GROUP_CONDITION.put( GROUP_CONDITION_BY_MINUTE, 9 );
        GROUP_CONDITION.put( GROUP_CONDITION_BY_HOUR, 10 );
        GROUP_CONDITION.put( GROUP_CONDITION_BY_AMPM, 11 );

        // Signatures: the first entry is the return type, the others are the parameter types.
        // Types: 6 number, 7 currency, 8 boolean, 9 date, 10 time, 11 string, 15 date time; +128 range, +256 array

        // functions without parameters
        int[] numberResult = new int[] {6};
        // Shared parameterless signatures. Each array object is stored by reference for every
        // symbol it is passed to.
        int[] dateResult = new int[] {9};
        int[] timeResult = new int[] {10};
        int[] stringResult = new int[] {11};
        int[] booleanResult = new int[] {8};
        int[] dateRangeResult = new int[] {137};
        // rnd gets this no-argument form here and one-parameter forms further down;
        // getFunctionReturnType picks between them by argument count.
        addSignature( 1014, numberResult );
        addSignature( 1510, numberResult );
        addSignature( 1100, dateResult );
        addSignature( 1101, timeResult );
        // A single int passes through varargs as the one-element signature {15}: no parameters and
        // a date-time result.
        addSignature( 1102, 15 );
        addSignature( 1123, numberResult );
        // 1140 to 1166 all receive the same date-range array.
        addSignature( 1140, dateRangeResult );
        addSignature( 1141, dateRangeResult );
        addSignature( 1142, dateRangeResult );
        addSignature( 1143, dateRangeResult );
        addSignature( 1144, dateRangeResult );
        addSignature( 1145, dateRangeResult );
        addSignature( 1146, dateRangeResult );
        addSignature( 1147, dateRangeResult );
        addSignature( 1148, dateRangeResult );
        addSignature( 1149, dateRangeResult );
        addSignature( 1150, dateRangeResult );
        addSignature( 1151, dateRangeResult );
        addSignature( 1152, dateRangeResult );
        addSignature( 1153, dateRangeResult );
        addSignature( 1154, dateRangeResult );
        addSignature( 1155, dateRangeResult );
        addSignature( 1156, dateRangeResult );
        addSignature( 1157, dateRangeResult );
        addSignature( 1158, dateRangeResult );
        addSignature( 1159, dateRangeResult );
        addSignature( 1160, dateRangeResult );
        addSignature( 1161, dateRangeResult );
        addSignature( 1162, dateRangeResult );
        addSignature( 1163, dateRangeResult );
        addSignature( 1164, dateRangeResult );
        addSignature( 1165, dateRangeResult );
        addSignature( 1166, dateRangeResult );
        addSignature( 1232, booleanResult );
        addSignature( 1233, booleanResult );
        addSignature( 1234, booleanResult );
        addSignature( 1514, numberResult );
        addSignature( 1225, numberResult );
        addSignature( 1226, numberResult );
        addSignature( 1228, numberResult );
        addSignature( 1235, numberResult );
        addSignature( 1229, numberResult );
        addSignature( 1237, numberResult );
        addSignature( 1230, stringResult );
        addSignature( 1231, stringResult );
        addSignature( 1227, stringResult );
        addSignature( 1240, dateResult );
        addSignature( 1242, dateResult );
        addSignature( 1244, dateResult );
        addSignature( 1250, dateResult );
        addSignature( 1241, timeResult );
        addSignature( 1243, timeResult );
        addSignature( 1245, timeResult );
        addSignature( 1246, stringResult );
        addSignature( 1247, stringResult );
        addSignature( 1248, stringResult );
        addSignature( 1249, stringResult );
        addSignature( 1251, stringResult );
        addSignature( 1295, stringResult );
        addSignature( 1352, stringResult );
        addSignature( 1351, stringResult );
        addSignature( 1350, stringResult );
        addSignature( 1503, 0 );
        addSignature( 1504, numberResult );
        addSignature( 1509, stringResult );
        addSignature( 1336, stringResult );
        addSignature( 1510, numberResult );

        // functions with one parameter
        int[] numberFromNumber = new int[] {6, 6};
        // Each array below is reused for many symbols (numberFromNumber ends up in the slots of
        // fourteen functions), so none of them may be modified after registration.
        int[] currencyFromCurrency = new int[] {7, 7};
        int[] stringFromString = new int[] {11, 11};
        int[] stringFromNumber = new int[] {11, 6};
        int[] numberFromString = new int[] {6, 11};
        int[] numberFromDate = new int[] {6, 9};
        int[] numberFromDateTime = new int[] {6, 15};
        int[] numberFromTime = new int[] {6, 10};
        int[] dateFromString = new int[] {9, 11};
        int[] dateFromNumber = new int[] {9, 6};
        int[] dateFromDate = new int[] {9, 9};
        int[] dateFromDateTime = new int[] {9, 15};
        int[] timeFromString = new int[] {10, 11};
        int[] timeFromNumber = new int[] {10, 6};
        int[] timeFromDateTime = new int[] {10, 15};
        int[] timeFromTime = new int[] {10, 10};
        int[] dateTimeFromString = new int[] {15, 11};
        int[] dateTimeFromNumber = new int[] {15, 6};
        int[] dateTimeFromDate = new int[] {15, 9};
        int[] dateTimeFromDateTime = new int[] {15, 15};
        // 993 admits every argument type, including ranges and arrays.
        int[] booleanFromAny = new int[] {8, PARAM_TYPE_ALL_ALL};
        // Declares TYPE_LIKE_ALL as return type, which getFunctionReturnType returns as 999.
        int[] likeParameterFromAny = new int[] {TYPE_LIKE_ALL, PARAM_TYPE_ALL_ALL};
        // 256 admits an array of any element type.
        int[] numberFromArray = new int[] {6, 256};
        // Numeric functions accept a number or a currency and keep the argument's kind as result.
        // abs with a currency tries {6, 6} first, fails on 7 vs 6, and then matches {7, 7},
        // returning 7.
        addSignatures( 1000, numberFromNumber, currencyFromCurrency );
        addSignatures( 1001, numberFromNumber, currencyFromCurrency );
        addSignatures( 1002, numberFromNumber, currencyFromCurrency );
        addSignatures( 1006, numberFromNumber, currencyFromCurrency );
        addSignatures( 1007, numberFromNumber, currencyFromCurrency );
        addSignatures( 1008, numberFromNumber, currencyFromCurrency );
        addSignatures( 1009, numberFromNumber, currencyFromCurrency );
        addSignatures( 1011, numberFromNumber, currencyFromCurrency );
        addSignatures( 1012, numberFromNumber, currencyFromCurrency );
        addSignatures( 1013, numberFromNumber, currencyFromCurrency );
        // rnd already has its parameterless signature; these add the one-argument forms.
        addSignatures( 1014, numberFromNumber, currencyFromCurrency );
        // round and truncate receive one-parameter forms here and two-parameter forms in the next
        // section.
        addSignatures( 1003, numberFromNumber, currencyFromCurrency );
        addSignatures( 1004, numberFromNumber, currencyFromCurrency );
        // irr accepts an array of numbers (262) or of currencies (263).
        addSignature( 1053, 6, 262 );
        addSignature( 1053, 6, 263 );
        addSignature( 1070, numberFromString );
        // length accepts a string or type 14, both returning a number.
        addSignature( 1070, 6, 14 );
        addSignature( 1089, numberFromString );
        addSignature( 1091, numberFromString );
        addSignature( 1097, numberFromString );
        addSignature( 1071, stringFromString );
        addSignature( 1072, stringFromString );
        addSignature( 1073, stringFromString );
        addSignature( 1074, stringFromString );
        addSignature( 1075, stringFromString );
        addSignature( 1076, stringFromString );
        // split with one string returns a string array, 267.
        addSignature( 1095, 267, 11 );
        addSignature( 1077, 8, 11 );
        addSignature( 1078, numberFromString );
        // cdbl/tonumber tries string, then currency, then number.
        addSignature( 1078, 6, 7 );
        addSignature( 1078, numberFromNumber );
        // A date range (137) or a date-time range (143) matches only these exact entries, since
        // 990 refuses codes from 128 up. Every single value, a boolean 8 for instance, falls
        // through to {11, 990} and resolves to 11.
        addSignature( 1079, 11, 137 );
        addSignature( 1079, 11, 143 );
        addSignature( 1079, 11, PARAM_TYPE_ALL );
        addSignature( 1082, stringFromNumber );
        addSignature( 1090, stringFromNumber );
        addSignature( 1096, stringFromNumber );
        addSignature( 1080, stringFromNumber );
        // join with only a string array returns a string.
        addSignature( 1094, 11, 267 );
        addSignature( 1098, stringFromString );
        // 1106, 1107 and 1108 receive the same conversion sets as 1103, 1104 and 1105.
        addSignatures( 1103, dateFromString, dateFromNumber, dateFromDateTime, dateFromDate );
        addSignatures( 1106, dateFromString, dateFromNumber, dateFromDateTime, dateFromDate );
        addSignatures( 1104, timeFromString, timeFromNumber, timeFromDateTime, timeFromTime );
        addSignatures( 1107, timeFromString, timeFromNumber, timeFromDateTime, timeFromTime );
        addSignatures( 1105, dateTimeFromString, dateTimeFromNumber, dateTimeFromDateTime, dateTimeFromDate );
        addSignatures( 1108, dateTimeFromString, dateTimeFromNumber, dateTimeFromDateTime, dateTimeFromDate );
        // isdate, istime and isdatetime accept any argument and return 8.
        addSignature( 1111, booleanFromAny );
        addSignature( 1112, booleanFromAny );
        addSignature( 1113, booleanFromAny );
        // year, month and day accept a string, a date or a date time.
        addSignatures( 1114, numberFromString, numberFromDate, numberFromDateTime );
        addSignatures( 1115, numberFromString, numberFromDate, numberFromDateTime );
        addSignatures( 1116, numberFromString, numberFromDate, numberFromDateTime );
        // dayofweek has no string variant.
        addSignatures( 1117, numberFromDate, numberFromDateTime );
        addSignatures( 1118, numberFromString, numberFromTime, numberFromDateTime );
        addSignatures( 1119, numberFromString, numberFromTime, numberFromDateTime );
        addSignatures( 1120, numberFromString, numberFromTime, numberFromDateTime );
        addSignature( 1121, stringFromNumber );
        addSignature( 1122, stringFromNumber );
        // cbool returns 8 from a number, a currency or a boolean.
        addSignature( 1190, 8, 6 );
        addSignature( 1190, 8, 7 );
        addSignature( 1190, 8, 8 );
        // ccur returns 7 from a number, a currency or a string.
        addSignature( 1192, 7, 6 );
        addSignature( 1192, 7, 7 );
        addSignature( 1192, 7, 11 );
        // previous and next both declare TYPE_LIKE_ALL.
        addSignature( 1220, likeParameterFromAny );
        addSignature( 1221, likeParameterFromAny );
        addSignature( 1223, booleanFromAny );
        addSignature( 1224, booleanFromAny );
        addSignature( 1222, booleanFromAny );
        addSignature( 1340, booleanFromAny );
        addSignature( 1275, stringFromNumber );
        addSignature( 1298, stringFromString );
        // groupname takes type 20 and returns a string.
        addSignature( 1331, 11, 20 );
        addSignature( 1300, 15, 11 );
        addSignature( 1301, 10, 11 );
        addSignature( 1268, numberFromString );
        addSignature( 1267, stringFromString );
        addSignature( 1266, 9, 11 );
        addSignature( 1302, 9, 15 );
        addSignature( 1303, 10, 15 );
        addSignature( 1304, 6, 15 );
        addSignature( 1311, stringFromString );
        addSignature( 1310, numberFromString );
        addSignature( 1312, dateFromString );
        addSignature( 1313, 7, 11 );
        addSignature( 1314, 8, 11 );
        addSignature( 1500, booleanFromAny );
        addSignature( 1252, stringFromString );
        addSignature( 1253, stringFromNumber );
        // bytesfromfile returns type 14 from a string.
        addSignature( 1332, 14, 11 );
        addSignature( 1333, stringFromString );
        addSignature( 1338, stringFromString );
        addSignature( 1337, stringFromString );
        // lbound and ubound take any array and return a number.
        addSignature( 1339, numberFromArray );
        addSignature( 1171, numberFromArray );
        addSignature( 1334, stringFromString );

        // functions with two parameters
        int[] numberFrom2Numbers = new int[] {6, 6, 6};
        // Two-parameter arrays. The percent-of variants take types 26, 27 or 20 as first
        // parameter.
        int[] numberFrom2Strings = new int[] {6, 11, 11};
        int[] stringFromStringNumber = new int[] {11, 11, 6};
        int[] stringFrom2Strings = new int[] {11, 11, 11};
        int[] stringFromNumberBoolean = new int[] {11, 6, 8};
        int[] currencyFromCurrencyNumber = new int[] {7, 7, 6};
        int[] percentOfSignature26 = new int[] {6, 26, 6};
        int[] percentOfSignature27 = new int[] {6, 27, 6};
        int[] percentOfSignature20 = new int[] {6, 20, 6};
        // remainder, round and truncate take two numbers, or a currency and a number, which keeps
        // currency as the result.
        addSignatures( 1003, numberFrom2Numbers, currencyFromCurrencyNumber );
        addSignatures( 1004, numberFrom2Numbers, currencyFromCurrencyNumber );
        addSignatures( 1005, numberFrom2Numbers, currencyFromCurrencyNumber );
        // percentofsum and percentofaverage accept 26 or 27 first; the other percent-of functions
        // accept 20.
        addSignatures( 1039, percentOfSignature26, percentOfSignature27 );
        addSignatures( 1040, percentOfSignature26, percentOfSignature27 );
        addSignature( 1041, percentOfSignature20 );
        addSignature( 1042, percentOfSignature20 );
        addSignature( 1043, percentOfSignature20 );
        addSignature( 1044, percentOfSignature20 );
        // irr with a number after the array.
        addSignature( 1053, 6, 262, 6 );
        addSignature( 1053, 6, 263, 6 );
        // npv takes a number followed by a number or currency array.
        addSignature( 1056, 6, 6, 262 );
        addSignature( 1056, 6, 6, 263 );
        // totext with two arguments: a number, currency, date, time or date time, then a number or
        // a string.
        addSignature( 1079, 11, 6, 6 );
        addSignature( 1079, 11, 7, 6 );
        addSignature( 1079, 11, 9, 6 );
        addSignature( 1079, 11, 10, 6 );
        addSignature( 1079, 11, 15, 6 );
        addSignature( 1079, 11, 6, 11 );
        addSignature( 1079, 11, 7, 11 );
        addSignature( 1079, 11, 9, 11 );
        addSignature( 1079, 11, 10, 11 );
        addSignature( 1079, 11, 15, 11 );
        addSignature( 1080, 11, 6, 6 );
        // strcmp, instr and instrrev share the two-string form.
        addSignature( 1085, numberFrom2Strings );
        addSignature( 1083, numberFrom2Strings );
        addSignature( 1084, numberFrom2Strings );
        addSignature( 1086, 11, 11, 6 );
        addSignature( 1081, stringFromStringNumber );
        addSignature( 1087, stringFromStringNumber );
        addSignature( 1088, stringFromStringNumber );
        // filter with a string array and a string returns a string; its three- and four-parameter
        // forms return a string array.
        addSignature( 1092, 11, 267, 11 );
        addSignature( 1094, 11, 267, 11 );
        addSignature( 1095, 267, 11, 11 );
        // datetime from a date and a time.
        addSignature( 1105, 15, 9, 10 );
        // dayofweek with a date and a number.
        addSignature( 1117, 6, 9, 6 );
        addSignature( 1121, stringFromNumberBoolean );
        addSignature( 1122, stringFromNumberBoolean );
        // datepart takes a string and a date time or a date.
        addSignature( 1126, 6, 11, 15 );
        addSignature( 1126, 6, 11, 9 );
        addSignature( 1260, 9, 9, 6 );
        addSignature( 1299, 9, 15, 6 );
        addSignature( 1261, 11, 15, 6 );
        addSignature( 1261, 11, 9, 6 );
        // Two-number financial ratios.
        addSignature( 1276, numberFrom2Numbers );
        addSignature( 1278, numberFrom2Numbers );
        addSignature( 1279, numberFrom2Numbers );
        addSignature( 1280, numberFrom2Numbers );
        addSignature( 1281, numberFrom2Numbers );
        addSignature( 1282, numberFrom2Numbers );
        addSignature( 1283, numberFrom2Numbers );
        addSignature( 1284, numberFrom2Numbers );
        addSignature( 1285, numberFrom2Numbers );
        addSignature( 1286, numberFrom2Numbers );
        addSignature( 1287, numberFrom2Numbers );
        addSignature( 1293, numberFrom2Numbers );
        addSignature( 1294, numberFrom2Numbers );
        addSignature( 1296, stringFrom2Strings );
        // lookslike and matches take two strings and return a boolean.
        addSignature( 1297, 8, 11, 11 );
        addSignature( 1520, 8, 11, 11 );
        // store functions: a string name, then a value of the stored type.
        addSignature( 1305, 6, 11, 6 );
        addSignature( 1306, stringFrom2Strings );
        addSignature( 1307, 9, 11, 9 );
        addSignature( 1308, 7, 11, 7 );
        addSignature( 1309, 8, 11, 8 );
        addSignature( 1252, stringFrom2Strings );
        addSignature( 1335, numberFrom2Strings );
        addSignature( 1362, 9, 11, 11 );
        addSignature( 1363, 10, 11, 11 );
        addSignature( 1364, 15, 11, 11 );
        // todatetime returns 15 for two strings but 11 for a string followed by any array.
        addSignature( 1364, 11, 11, 256 );
        // unixtimestamptodatetime takes a number, optionally followed by a string.
        addSignatures( 1515, dateTimeFromNumber, new int[] {15, 6, 11} );
        // translate with a trailing string array.
        addSignature( 1333, 11, 11, 267 );
        addSignature( 1341, stringFrom2Strings );

        // functions with three parameters
        int[] numberFrom3Numbers = new int[] {6, 6, 6, 6};
        // The digits in these names give the parameter positions that hold currency (7); the
        // return stays 6. currencyAt23Of3, for example, is {6, 6, 7, 7}.
        int[] currencyAt3Of3 = new int[] {6, 6, 6, 7};
        int[] currencyAt23Of3 = new int[] {6, 6, 7, 7};
        int[] currencyAt2Of3 = new int[] {6, 6, 7, 6};
        int[] currencyAt12Of3 = new int[] {6, 7, 7, 6};
        int[] currencyAt1Of3 = new int[] {6, 7, 6, 6};
        int[] numberFrom2StringsNumber = new int[] {6, 11, 11, 6};
        int[] stringFrom3Strings = new int[] {11, 11, 11, 11};
        int[] dateFrom3Numbers = new int[] {9, 6, 6, 6};
        int[] timeFrom3Numbers = new int[] {10, 6, 6, 6};
        int[] dateTimeFrom3Numbers = new int[] {15, 6, 6, 6};
        // getFunctionReturnType resolves 1183 in its own case before the table is consulted. These
        // entries are read only by the loops in main, which use their lengths and declared types.
        addSignature( 1183, 6, 256, 6, 6 );
        addSignature( 1183, 6, 128, 6, 6 );
        // fv, pmt, pv and ppmt accept three numbers, or currency as the third.
        addSignatures( 1051, numberFrom3Numbers, currencyAt3Of3 );
        addSignatures( 1057, numberFrom3Numbers, currencyAt3Of3 );
        addSignatures( 1059, numberFrom3Numbers, currencyAt3Of3 );
        addSignatures( 1058, numberFrom3Numbers, currencyAt3Of3 );
        // mirr takes a number or currency array and two numbers.
        addSignature( 1054, 6, 262, 6, 6 );
        addSignature( 1054, 6, 263, 6, 6 );
        // rate and nper add currency at the second, third, or both positions.
        addSignatures( 1060, numberFrom3Numbers, currencyAt3Of3, currencyAt23Of3, currencyAt2Of3 );
        addSignatures( 1055, numberFrom3Numbers, currencyAt3Of3, currencyAt23Of3, currencyAt2Of3 );
        // sln accepts currency in the first, second, or both positions.
        addSignatures( 1061, numberFrom3Numbers, currencyAt2Of3, currencyAt12Of3, currencyAt1Of3 );
        // totext with three arguments, mostly with string formatting arguments.
        addSignature( 1079, 11, 6, 6, 11 );
        addSignature( 1079, 11, 6, 11, 6 );
        addSignature( 1079, 11, 7, 6, 11 );
        addSignature( 1079, 11, 7, 11, 6 );
        addSignature( 1079, 11, 10, 11, 11 );
        addSignature( 1079, 11, 15, 11, 11 );
        // totextfixed takes a value of type 8, 6, 7, 9, 10 or 15, then two strings.
        addSignature( 1530, 11, 8, 11, 11 );
        addSignature( 1530, 11, 6, 11, 11 );
        addSignature( 1530, 11, 7, 11, 11 );
        addSignature( 1530, 11, 9, 11, 11 );
        addSignature( 1530, 11, 10, 11, 11 );
        addSignature( 1530, 11, 15, 11, 11 );
        // instr with a number before two strings.
        addSignature( 1083, 6, 6, 11, 11 );
        addSignature( 1083, numberFrom2StringsNumber );
        addSignature( 1084, numberFrom2StringsNumber );
        addSignature( 1085, numberFrom2StringsNumber );
        addSignature( 1086, 11, 11, 6, 6 );
        // filter with a string array, a string and a boolean returns a string array.
        addSignature( 1092, 267, 267, 11, 8 );
        addSignature( 1272, stringFrom3Strings );
        addSignature( 1093, stringFrom3Strings );
        addSignature( 1095, 267, 11, 11, 6 );
        // Three numbers build a date for 1103, 1106 and 1109; 1109 also accepts three strings.
        addSignature( 1103, dateFrom3Numbers );
        addSignature( 1106, dateFrom3Numbers );
        addSignature( 1109, dateFrom3Numbers );
        addSignature( 1109, 9, 11, 11, 11 );
        // Three numbers build a time for 1104, 1107 and 1110; 1110 also accepts three strings.
        addSignature( 1104, timeFrom3Numbers );
        addSignature( 1107, timeFrom3Numbers );
        addSignature( 1110, timeFrom3Numbers );
        addSignature( 1110, 10, 11, 11, 11 );
        addSignature( 1105, dateTimeFrom3Numbers );
        addSignature( 1108, dateTimeFrom3Numbers );
        addSignature( 1122, 11, 6, 8, 6 );
        // dateadd keeps 15 as its return type whether the third argument is a date time or a date.
        addSignature( 1124, 15, 11, 6, 15 );
        addSignature( 1124, 15, 11, 6, 9 );
        // datediff takes a string and two date times or two dates.
        addSignature( 1125, 6, 11, 15, 15 );
        addSignature( 1125, 6, 11, 9, 9 );
        addSignature( 1126, 6, 11, 15, 6 );
        // Only single values fit the two 990 positions; a range or an array in either branch makes
        // the call fail to resolve.
        addSignature( 1201, TYPE_LIKE_ALL, 8, PARAM_TYPE_ALL, PARAM_TYPE_ALL );
        addSignature( 1277, numberFrom3Numbers );
        addSignature( 1288, numberFrom3Numbers );
        addSignature( 1289, numberFrom3Numbers );
        addSignature( 1290, numberFrom3Numbers );
        addSignature( 1291, numberFrom3Numbers );
        addSignature( 1292, numberFrom3Numbers );
        // color/rgb takes three numbers.
        addSignature( 1330, numberFrom3Numbers );
        // 1361 and 1360 accept a date, date time or time followed by two strings.
        addSignature( 1361, 10, 9, 11, 11 );
        addSignature( 1361, 10, 15, 11, 11 );
        addSignature( 1361, 10, 10, 11, 11 );
        addSignature( 1360, 15, 9, 11, 11 );
        addSignature( 1360, 15, 15, 11, 11 );
        addSignature( 1360, 15, 10, 11, 11 );
        // translatefixed with two strings and a string array.
        addSignature( 1341, 11, 11, 11, 267 );

        // functions with four parameters
        int[] numberFrom4Numbers = new int[] {6, 6, 6, 6, 6};
        // Four-parameter currency variants, named as in the three-parameter group.
        int[] currencyAt2Of4 = new int[] {6, 6, 7, 6, 6};
        int[] currencyAt12Of4 = new int[] {6, 7, 7, 6, 6};
        int[] currencyAt1Of4 = new int[] {6, 7, 6, 6, 6};
        int[] currencyAt4Of4 = new int[] {6, 6, 6, 6, 7};
        int[] currencyAt34Of4 = new int[] {6, 6, 6, 7, 7};
        int[] currencyAt3Of4 = new int[] {6, 6, 6, 7, 6};
        int[] currencyAt24Of4 = new int[] {6, 6, 7, 6, 7};
        int[] currencyAt234Of4 = new int[] {6, 6, 7, 7, 7};
        int[] currencyAt23Of4 = new int[] {6, 6, 7, 7, 6};
        // 1183 with four parameters: each of the first two may be any array or any range.
        addSignature( 1183, 6, 256, 256, 6, 6 );
        addSignature( 1183, 6, 128, 256, 6, 6 );
        addSignature( 1183, 6, 256, 128, 6, 6 );
        addSignature( 1183, 6, 128, 128, 6, 6 );
        // ddb and syd accept currency in the first, second, or both positions.
        addSignatures( 1050, numberFrom4Numbers, currencyAt2Of4, currencyAt12Of4, currencyAt1Of4 );
        addSignatures( 1062, numberFrom4Numbers, currencyAt2Of4, currencyAt12Of4, currencyAt1Of4 );
        // fv, pmt, ppmt and pv accept currency in the third, fourth, or both positions.
        addSignatures( 1051, numberFrom4Numbers, currencyAt4Of4, currencyAt3Of4, currencyAt34Of4 );
        addSignatures( 1057, numberFrom4Numbers, currencyAt4Of4, currencyAt3Of4, currencyAt34Of4 );
        addSignatures( 1058, numberFrom4Numbers, currencyAt4Of4, currencyAt3Of4, currencyAt34Of4 );
        addSignatures( 1059, numberFrom4Numbers, currencyAt4Of4, currencyAt3Of4, currencyAt34Of4 );
        // ipmt accepts currency only in the fourth position.
        addSignatures( 1052, numberFrom4Numbers, currencyAt4Of4 );
        // nper and rate allow every currency combination over positions two to four, eight
        // signatures in all.
        addSignatures( 1055, numberFrom4Numbers, currencyAt4Of4, currencyAt3Of4, currencyAt34Of4, currencyAt24Of4, currencyAt234Of4,
                       currencyAt23Of4, currencyAt2Of4 );
        addSignatures( 1060, numberFrom4Numbers, currencyAt4Of4, currencyAt3Of4, currencyAt34Of4, currencyAt24Of4, currencyAt234Of4,
                       currencyAt23Of4, currencyAt2Of4 );
        // totext with four arguments.
        addSignature( 1079, 11, 6, 6, 11, 11 );
        addSignature( 1079, 11, 6, 11, 6, 11 );
        addSignature( 1079, 11, 7, 6, 11, 11 );
        addSignature( 1079, 11, 7, 11, 6, 11 );
        addSignature( 1079, 11, 10, 11, 11, 11 );
        addSignature( 1079, 11, 15, 11, 11, 11 );
        addSignature( 1083, 6, 6, 11, 11, 6 );
        addSignature( 1084, 6, 11, 11, 6, 6 );
        // filter adds a trailing number to its string-array form.
        addSignature( 1092, 267, 267, 11, 8, 6 );
        addSignature( 1093, 11, 11, 11, 11, 6 );
        addSignature( 1095, 267, 11, 11, 6, 6 );
        addSignature( 1093, 11, 11, 11, 11, 6 );
        // datediff and datepart each get one four-parameter form.
        addSignature( 1125, 6, 11, 15, 15, 6 );
        addSignature( 1126, 6, 11, 15, 6, 6 );

        // functions with five parameters
        int[] numberFrom5Numbers = new int[] {6, 6, 6, 6, 6, 6};
        // Five-parameter currency variants.
        int[] currencyAt4Of5 = new int[] {6, 6, 6, 6, 7, 6};
        int[] currencyAt3Of5 = new int[] {6, 6, 6, 7, 6, 6};
        int[] currencyAt34Of5 = new int[] {6, 6, 6, 7, 7, 6};
        int[] currencyAt2Of5 = new int[] {6, 6, 7, 6, 6, 6};
        int[] currencyAt24Of5 = new int[] {6, 6, 7, 6, 7, 6};
        int[] currencyAt23Of5 = new int[] {6, 6, 7, 7, 6, 6};
        int[] currencyAt234Of5 = new int[] {6, 6, 7, 7, 7, 6};
        // ddb with five parameters, currency in the first, second, or both positions.
        addSignature( 1050, 6, 6, 6, 6, 6, 6 );
        addSignature( 1050, 6, 7, 6, 6, 6, 6 );
        addSignature( 1050, 6, 6, 7, 6, 6, 6 );
        addSignature( 1050, 6, 7, 7, 6, 6, 6 );
        // fv, pmt, ppmt and pv accept currency in the third, fourth, or both positions.
        addSignatures( 1051, numberFrom5Numbers, currencyAt34Of5, currencyAt4Of5, currencyAt3Of5 );
        addSignatures( 1057, numberFrom5Numbers, currencyAt34Of5, currencyAt4Of5, currencyAt3Of5 );
        addSignatures( 1058, numberFrom5Numbers, currencyAt34Of5, currencyAt4Of5, currencyAt3Of5 );
        addSignatures( 1059, numberFrom5Numbers, currencyAt34Of5, currencyAt4Of5, currencyAt3Of5 );
        addSignatures( 1055, numberFrom5Numbers, currencyAt34Of5, currencyAt4Of5, currencyAt3Of5, currencyAt2Of5, currencyAt234Of5,
                       currencyAt24Of5, currencyAt23Of5 );
        addSignatures( 1060, numberFrom5Numbers, currencyAt34Of5, currencyAt4Of5, currencyAt3Of5, currencyAt2Of5, currencyAt234Of5,
                       currencyAt24Of5, currencyAt23Of5 );
        // ipmt with five parameters: number only, or currency in the fourth, fifth, or both
        // positions.
        addSignature( 1052, numberFrom5Numbers );
        addSignature( 1052, currencyAt4Of5 );
        addSignature( 1052, 6, 6, 6, 6, 6, 7 );
        addSignature( 1052, 6, 6, 6, 6, 7, 7 );
        // totext with five arguments.
        addSignature( 1079, 11, 6, 11, 6, 11, 11 );
        addSignature( 1079, 11, 7, 11, 6, 11, 11 );
        // replace with two trailing numbers.
        addSignature( 1093, 11, 11, 11, 11, 6, 6 );

        // functions with six parameters
        int[] numberFrom6Numbers = new int[] {6, 6, 6, 6, 6, 6, 6};
        // Six-parameter currency variants.
        int[] currencyAt5Of6 = new int[] {6, 6, 6, 6, 6, 7, 6};
        int[] currencyAt4Of6 = new int[] {6, 6, 6, 6, 7, 6, 6};
        int[] currencyAt45Of6 = new int[] {6, 6, 6, 6, 7, 7, 6};
        int[] currencyAt2Of6 = new int[] {6, 6, 7, 6, 6, 6, 6};
        int[] currencyAt24Of6 = new int[] {6, 6, 7, 6, 7, 6, 6};
        int[] currencyAt23Of6 = new int[] {6, 6, 7, 7, 6, 6, 6};
        int[] currencyAt234Of6 = new int[] {6, 6, 7, 7, 7, 6, 6};
        int[] dateTimeFrom6Numbers = new int[] {15, 6, 6, 6, 6, 6, 6};
        // ppmt and ipmt accept currency in the fourth, fifth, or both positions.
        addSignatures( 1058, numberFrom6Numbers, currencyAt45Of6, currencyAt5Of6, currencyAt4Of6 );
        addSignatures( 1052, numberFrom6Numbers, currencyAt45Of6, currencyAt5Of6, currencyAt4Of6 );
        // rate allows currency in any combination over positions two to five that has a matching
        // array above.
        addSignatures( 1060, numberFrom6Numbers, currencyAt45Of6, currencyAt5Of6, currencyAt4Of6, currencyAt2Of6, currencyAt234Of6,
                       currencyAt24Of6, currencyAt23Of6 );
        // replace with three trailing numbers.
        addSignature( 1093, 11, 11, 11, 11, 6, 6, 6 );
        // datetime and 1108 build a date time from six numbers.
        addSignature( 1105, dateTimeFrom6Numbers );
        addSignature( 1108, dateTimeFrom6Numbers );
    }
}
