package com.inet.report.formula;

import com.inet.report.BaseUtils;
import com.inet.report.EngineReportExceptionFactory;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.PageTotal;
import com.inet.report.Report;
import com.inet.report.ReportException;
import com.inet.report.SummaryField;
import com.inet.report.formula.parser.FormulaParser;
import com.inet.report.formula.parser.FunctionBuilder;
import com.inet.report.permissions.PathPermissionException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Parse and evaluation state for the formulas of one report. The parsers and the parser helper are
 * transient, so after deserialization they are null and get rebuilt on first use.
 */
public class EvalContext implements Serializable {

    private final Report                  report;

    private final FormulaFunctions        errorHandler;

    private transient FormulaParser       advancedParser;

    private transient FormulaParser       basicParser;

    public transient FormulaField         formulaField;

    private boolean                       advancedSyntax;

    private final ArrayList               summaryFields            = new ArrayList();

    private final FormulaVariables        fieldRegistry;

    private ForLoopNode                   handler;

    private FormulaNode                   fallbackTree;

    private boolean                       skipEvaluation           = false;

    private Set                           translationKeys;

    /**
     * A helper object for the FormulaParser.
     */
    private transient FunctionBuilder     parserHelper;

    public EvalContext( Report report ) {
        this( report, new FormulaVariables() );
    }

    public EvalContext( Report report, FormulaVariables vars ) {
        this.report = report;
        fieldRegistry = vars;
        errorHandler = new FormulaFunctions( this );
        parserHelper = new FunctionBuilder( this );
    }

    /**
     * Return the reading phase for the given parse tree node.
     *
     * @param fn the parse tree node
     * @return the reading phase or -1
     */
    public static int getFieldIndex( FormulaNode fn ) {
        // Unwraps at most one ExpressionHolder. For a sequence, the phase of the first
        // ReadingRecordsFormula element wins. -1 means no phase is set.
        if( fn == null ) {
            return -1;
        }
        if( fn instanceof ExpressionHolder ) {
            fn = ( (ExpressionHolder)fn ).getExpression();
        }
        if( fn instanceof ReadingRecordsFormula ) {
            return ( (ReadingRecordsFormula)fn ).phase;
        }
        if( fn instanceof FormulaSequence ) {
            FormulaSequence fs = (FormulaSequence)fn;
            for( int i = 0; i < fs.size(); i++ ) {
                if( fs.getElements()[i] instanceof ReadingRecordsFormula ) {
                    return ( (ReadingRecordsFormula)fs.getElements()[i] ).phase;
                }
            }
        }
        return -1;
    }

    /**
     * Tries to compile a the formula of a formula field. For errors a FormulaException ist thrown.
     *
     * @param f the formula
     * @return the parsed formula tree
     * @throws ReportException an engine exception from the report import package
     */
    public FormulaNode parseFormulaField( FormulaField f ) throws ReportException {
        try {
            // The syntax flag and formulaField are set before the cache check. Later calls such as
            // checkReturnType then read the state of this field even when its tree is reused.
            advancedSyntax = f.getSyntax() == 1002;
            formulaField = f;
            // A cached tree is returned without clearing variable references.
            if( f.fmTree != null ) {
                // already compiled
                return f.fmTree;
            }

            // remove old references
            clearReferences( f );
            if( advancedSyntax ) {
                // One parser per syntax, created on first use and then reused.
                if( advancedParser == null ) {
                    advancedParser = FormulaParser.create( 1002, this, getParserHelper() );
                }
                f.fmTree = advancedParser.parse( f.getFormula() );
            } else {
                if( basicParser == null ) {
                    basicParser = FormulaParser.create( 1001, this, getParserHelper() );
                }
                f.fmTree = basicParser.parse( f.getFormula() );
            }
        } catch( FormulaException e ) {
            // The exception is tied to this context before it is rethrown, so the caller can tell
            // which formula failed.
            e.setFormulaField( this );
            throw e;
        }
        return f.fmTree;
    }

    private FunctionBuilder getParserHelper() {
        // Needed after deserialization, when this transient field is null.
        if( parserHelper == null ) {
            parserHelper = new FunctionBuilder( this );
        }
        return parserHelper;
    }

    /**
     * Remove the given FormulaField from the references of all variables in all VariableMaps.
     *
     * @param f the formulafield to remove
     */
    public void clearReferences( FormulaField f ) {
        VariableMap locals = fieldRegistry.getLocals();
        VariableMap globals = fieldRegistry.getGlobals();
        VariableMap shared = fieldRegistry.getShared();

        // Each scope map may be null, and a null map is skipped. A field missing from a variable's
        // references is left as it is.
        if( locals != null ) {
            for( Variable var : (Collection<Variable>)locals.getValues() ) {
                var.getReferences().remove( f );
            }
        }
        if( globals != null ) {
            for( Variable var : (Collection<Variable>)globals.getValues() ) {
                var.getReferences().remove( f );
            }
        }
        if( shared != null ) {
            for( Variable var : (Collection<Variable>)shared.getValues() ) {
                var.getReferences().remove( f );
            }
        }
    }

    /**
     * Execute the given parse tree with the local variables in the given map.
     *
     * @param fe the parse tree
     * @param localvar a variable map for the formula
     * @return the Result of evaluation
     * @throws ReportException an engine exception from the report import package
     */
    public final Object evaluateTree( FormulaNode fe, VariableMap localvar ) throws ReportException {
        // Local variables are refreshed with mode 0 before every evaluation. localvar must not be
        // null.
        localvar.updateByType(this, 0 );
        try {
            Object o = null;
            if( fe != null ) {
                o = fe.eval(this);
            }
            return o;
        } catch( PageTotal pt ) {
            throw pt;
        } catch( PathPermissionException ppe ) {
            throw ppe;
        } catch( Exception e ) {
            if( e instanceof FormulaException ) {
                ( (FormulaException)e ).setFormulaField( this );
            }

            // String.valueOf turns a null message into the text "null" instead of failing.
            ReportException ie = getErrorHandler().newExceptionWithCause( String.valueOf( e.getMessage() ), e, fe );
            if( ie instanceof FormulaException ) {
                ( (FormulaException)ie ).setFormulaField( this );
            }
            BaseUtils.printStackTrace(ie);
            throw ie;
        }
    }

    /**
     * Run a basic/advanced formula.
     *
     * @param formula the formula as String
     * @param advanced true -> use the advanced syntax
     * @param curfield a field that is used for the field functions
     * @param def the default attribute of the formula field
     * @return the result of the formula
     * @throws ReportException an engine exception from the report import package
     */
    public Object evaluateFormula( String formula, boolean advanced, Field curfield, Object def )
                                                                                                 throws ReportException {

        // parseFormula replaces formulaField, so the evaluation below uses the local variables of
        // the new temporary field. A null formula yields a null tree and evaluates to null.
        FormulaNode fe = parseFormula( formula, advanced, curfield, def );

        return evaluateTree( fe, formulaField.localvar );
    }

    /**
     * Parse a basic/advanced formula.
     *
     * @param formula the formula as String
     * @param advanced true -> use the advanced syntax
     * @param curfield a field that is used for the field functions
     * @param def the default attribute of the formula field
     * @return the parse tree for evaluation
     * @throws ReportException an engine exception from the report import package
     */
    public FormulaNode parseFormula( String formula, boolean advanced, Field curfield, Object def )
                                                                                                   throws ReportException {
        try {
            // A new field is created before the null check, so formulaField is replaced even when
            // formula is null. The finally block relies on it being set.
            formulaField = getReport().createFormulaField();
            formulaField.currentField = curfield;
            formulaField.defaultAttribut = def;

            advancedSyntax = advanced;
            if( formula == null ) {
                return null;
            }

            if( advancedSyntax ) {
                formulaField.setSyntax( 1002 );
            } else {
                formulaField.setSyntax( 1001 );
            }

            formulaField.setFormula( formula );

            if( formulaField.fmTree != null ) {
                // already compiled
                return formulaField.fmTree;
            }
            return parseFormulaField( formulaField );
        } catch( ReportException e ) {
            if( e instanceof FormulaException ) {
                ( (FormulaException)e ).setFormulaField( this );
            }
            throw e;
        } finally {
            // Runs on every exit, including the null return and thrown exceptions.
            formulaField.resetReferences();
        }
    }

    /**
     * Check the return value of the parse tree.
     *
     * @param fn the parse tree
     * @return the return type
     * @throws ReportException an engine exception from the report import package
     */
    public int checkReturnType( FormulaNode fn ) throws ReportException {
        // An empty tree counts as type 11, which describeType reports as "String".
        if( fn == null ) {
            return 11;
        }
        int t = fn.getValueType( this );
        // In advanced syntax the result type comes from the assigned variable "formula", not from
        // the tree. A formula that never assigns it is rejected.
        if( advancedSyntax ) {
            Variable v = formulaField.localvar.getVariable( "formula" ); //$NON-NLS-1$
            if( v == null ) {
                throw EngineReportExceptionFactory.createReportException(
                    getReport().getErrorContext(),
                    "Variable formula needs assignment." ); //$NON-NLS-1$
            }
            validateReturnType( v.getType() );
            return v.getType();
        }

        validateReturnType( t );

        return t;
    }

    /**
     * Check if the evaluation context is compatible with the given parse tree.
     *
     * @param fn the parse tree
     * @param conv the evaluation context type
     * @throws ReportException an engine exception from the report import package
     */
    public void checkContext( FormulaNode fn, int conv ) throws ReportException {
        if( fn == null ) {
            return;
        }
        int fieldIndex = getFieldIndex( fn );
        int eval = fn.getEvaluateTime( this );
        // Context 3 forces at least evaluation phase 2 ("while printing records"). A tree that
        // would otherwise run earlier is then checked against that phase.
        if( conv == 3 && 2 > eval ) {
            eval = 2;
        }
        // -1 means no explicit phase was given, so nothing is compared. Example: fieldIndex 1 with
        // eval 2 fails, because the formula is asked to run while reading records but needs the
        // printing phase.
        if( fieldIndex != -1 && fieldIndex < eval ) {
            throw EngineReportExceptionFactory.createReportException(
                getReport().getErrorContext(),
                "This formula must be evaluated " + describeEvaluateTime( eval ) + ", but specified was "
                    + describeEvaluateTime( fieldIndex ) );
        }
        fn.checkContext( this, conv );
    }

    /**
     * Phases are ordered 0 < 1 < 2, which checkContext relies on when comparing them.
     */
    private static String describeEvaluateTime( int evaltime ) {
        switch( evaltime ) {
            case 0:
                return "before reading records";
            case 1:
                return "while reading records";
            case 2:
                return "while printing records";
            default:
                return "unknown evaluate time " + evaltime;
        }

    }

    /**
     * Check if the given parameter is a valid return type for a formula.
     *
     * @param tp the type
     * @throws ReportException a translatable exception
     */
    private void validateReturnType( int tp ) throws ReportException {
        // -1 is the unknown type.
        if( tp == -1 ) {
            throw EngineReportExceptionFactory.createReportException(
                getReport().getErrorContext(),
                "Cannot derive return value type from the formula context." ); //$NON-NLS-1$
        } else if( isRangeType( tp ) ) {
            throw EngineReportExceptionFactory.createReportException(
                getReport().getErrorContext(),
                "Return value of the formula cannot be a range." ); //$NON-NLS-1$
        } else if( isArrayType( tp ) ) {
            throw EngineReportExceptionFactory.createReportException(
                getReport().getErrorContext(),
                "Return value of a formula cannot be an array." ); //$NON-NLS-1$
        }
    }

    /**
     * Bits 0xc7f hold the base type. Bit 0x100 marks an array and both 0x80 and 0x100 together
     * mark a range array. Example: 262 (6 | 0x100) gives "Number" plus "Array", so "NumberArray".
     * Field types return at once with no suffix.
     */
    public static String describeType( int tp ) {
        if( tp == -1 ) {
            return "UNKNOWN TYPE"; //$NON-NLS-1$
        }
        String type = ""; //$NON-NLS-1$
        switch( tp & 0xc7f ) {
            case 6:
                type += "Number"; //$NON-NLS-1$
                break;
            case 8:
                type += "Boolean"; //$NON-NLS-1$
                break;
            case 11:
                type += "String"; //$NON-NLS-1$
                break;
            case 10:
                type += "Time"; //$NON-NLS-1$
                break;
            case 9:
                type += "Date"; //$NON-NLS-1$
                break;
            case 7:
                type += "Currency"; //$NON-NLS-1$
                break;
            case 15:
                type += "Datetime"; //$NON-NLS-1$
                break;
            case 1024:
                type += "Object"; //$NON-NLS-1$
                break;
            case 26:
                return "Number Field"; //$NON-NLS-1$
            case 28:
                return "Boolean Field"; //$NON-NLS-1$
            case 31:
                return "String Field"; //$NON-NLS-1$
            case 30:
                return "Time Field"; //$NON-NLS-1$
            case 29:
                return "Date Field"; //$NON-NLS-1$
            case 27:
                return "Currency Field"; //$NON-NLS-1$
            case 35:
                return "Datetime Field"; //$NON-NLS-1$
            case 1044:
                return "Object Field"; //$NON-NLS-1$
            case 20:
                return "Field"; //$NON-NLS-1$
            case 0:
                if( isRangeArrayType( tp ) ) {
                    return "RangeArray"; //$NON-NLS-1$
                }
                if( isArrayType( tp ) ) {
                    return "Array"; //$NON-NLS-1$
                }
                if( isRangeType( tp ) ) {
                    return "Range"; //$NON-NLS-1$
                }
                return "No return value"; //$NON-NLS-1$
        }

        if( isRangeArrayType( tp ) ) {
            type += "RangeArray"; //$NON-NLS-1$
        } else if( isArrayType( tp ) ) {
            type += "Array"; //$NON-NLS-1$
        } else if( isRangeType( tp ) ) {
            type += "Range"; //$NON-NLS-1$
        }
        return type;
    }

    /**
     * Return true if the given type is an Array, false otherwise.
     *
     * @param tp the type
     * @return boolean true if the given type is an Array
     */
    static final boolean isArrayType( int tp ) {
        // -1 has every bit set, so without this guard it would test as an array. The same holds
        // for the range checks below.
        if( tp == -1 ) {
            return false;
        }
        return ( tp & 0x100 ) > 0;
    }

    /**
     * Return true if the given type is a Range, false otherwise.
     *
     * @param tp the type
     * @return boolean true if the given type is a Range
     */
    static final boolean isRangeType( int tp ) {
        if( tp == -1 ) {
            return false;
        }
        return ( tp & 0x80 ) > 0;
    }

    /**
     * Return true if the given type is a Range and an Array.
     *
     * @param tp the type
     * @return boolean true if the given type is a Range and an Array
     */
    static final boolean isRangeArrayType( int tp ) {
        if( tp == -1 ) {
            return false;
        }
        // 384 is 0x180, so both the range bit and the array bit must be set.
        return ( tp & 0x180 ) == 384;
    }

    public final void setFormulaField2( final FormulaField formulaField ) {
        this.formulaField = formulaField;
    }

    public final FormulaField getFormulaField2() {
        return formulaField;
    }

    public void addReferences( ValuePair vp ) {
        // Only the local and global maps are touched. Shared variables are not changed here.
        fieldRegistry.getLocals().put( vp.local );
        fieldRegistry.getGlobals().put( vp.global );
    }

    public void removeReferences( ValuePair vp ) {
        fieldRegistry.getLocals().remove( vp.local );
        fieldRegistry.getGlobals().remove( vp.global );
    }

    public void reevaluateFields() throws ReportException {
        // Mode 1 re-evaluates the local variables. The globals and shared maps are not updated.
        fieldRegistry.getLocals().updateByType(this, 1 );
    }

    /**
     * Find all FormulaField objects that depend on the given variable name. This method will return FormulaFields for
     * all variables with the given name.
     *
     * @param string the variable name
     * @return a FormulaField[] array
     */
    public FormulaField[] getFieldsByName( String string ) {
        // A field that references same-named variables in several scopes appears once per scope.
        ArrayList fields = new ArrayList();
        Variable v = fieldRegistry.getLocals().getVariable( string );
        if( v != null ) {
            fields.addAll( v.getReferences() );
        }
        v = fieldRegistry.getGlobals().getVariable( string );
        if( v != null ) {
            fields.addAll( v.getReferences() );
        }
        v = fieldRegistry.getShared().getVariable( string );
        if( v != null ) {
            fields.addAll( v.getReferences() );
        }

        // remove deleted fields from the list
        for( int i = fields.size() - 1; i >= 0; i-- ) {
            FormulaField f = (FormulaField)fields.get( i );
            try {
                // A field is kept while it is still registered by name or belongs to a property
                // formula. If the lookup throws, the field is kept and the error is only logged at
                // debug level.
                if( getErrorHandler().getEngine().getFields().getFormulaField( f.getName() ) == null
                    && f.getElementOfPropertyFormula() == null ) {
                    fields.remove(i);
                }
            } catch( ReportException e ) {
                if (BaseUtils.isDebugEnabled()) {
                    BaseUtils.logDebug( (Object)e.toString() );
                }
            }
        }

        // convert the ArrayList to an Array;
        FormulaField[] result = new FormulaField[fields.size()];
        for( int i = 0; i < result.length; i++ ) {
            result[i] = (FormulaField)fields.get( i );
        }
        return result;
    }

    public FormulaVariables getFieldRegistry() {
        return fieldRegistry;
    }

    public void addSummaryField( SummaryField sf ) {
        summaryFields.add( sf );
    }

    /**
     * @return an ArrayList with all added summary fields
     */
    public ArrayList getSummaryFields() {
        // Returns the live list, so changes by the caller affect this context.
        return summaryFields;
    }

    public boolean isAdvancedSyntax() {
        // The current field's syntax takes precedence over the stored flag. 1002 is the advanced
        // syntax and 1001 the basic one.
        if( formulaField != null ) {
            return formulaField.getSyntax() == 1002;
        }
        return advancedSyntax;
    }

    public ForLoopNode getHandler() {
        return handler;
    }

    public void setHandler( ForLoopNode handler ) {
        this.handler = handler;
    }

    public FormulaNode getFallbackTree() {
        return fallbackTree;
    }

    public void setFallbackTree( FormulaNode fallbackTree ) {
        this.fallbackTree = fallbackTree;
    }

    /**
     * Without a current field, null handling counts as normal. With a field, only null behavior 0
     * is normal.
     */
    protected boolean isNullBehaviorNormal() {
        if( formulaField != null ) {
            return formulaField.getNullBehavior() == 0;
        }
        return true;
    }

    public boolean isSkipEvaluation() {
        return skipEvaluation;
    }

    public void setSkipEvaluation(boolean skipEvaluation) {
        this.skipEvaluation = skipEvaluation;
    }

    public FormulaFunctions getErrorHandler() {
        return errorHandler;
    }

    /**
     * @return the report this EvalContext is for
     */
    public Report getReport() {
        return report;
    }

    public void indexTranslationKey( FormulaNode fn ) {
        if( fn != null ) {
            // Only constant nodes are indexed, and only those whose value is a String.
            if( fn instanceof ConstantNode ) {
                try {
                    Object o = ( (ConstantNode)fn ).eval( this );
                    if( o != null && o instanceof String ) {
                        // The set is created with the first key, so getTranslationKeys returns
                        // null until then.
                        if( translationKeys == null ) {
                            translationKeys = new HashSet();
                        }
                        translationKeys.add( (String)o );
                    }
                } catch( ReportException e ) {
                    // A constant that fails to evaluate is skipped and logged. Indexing never
                    // throws.
                    if (BaseUtils.isStatusEnabled()) {
                        BaseUtils.logWarn( "Could not index translation key '" + fn + "'" );
                    }
                }
            }
        }
    }

    public Set getTranslationKeys() {
        return translationKeys;
    }

}
