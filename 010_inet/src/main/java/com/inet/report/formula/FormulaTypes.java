package com.inet.report.formula;

import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.FormulaEvaluation;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReferencedObject;
import com.inet.report.ReportComponent;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;
import com.inet.report.ReportStartup;
import com.inet.report.Section;
import com.inet.report.SummaryField;
import com.inet.report.GroupedRowAccess;
import com.inet.report.ColumnQueryFactory;
import com.inet.report.FieldRegistry;
import com.inet.report.ArgumentErrors;
import com.inet.report.formula.ast.AstErrors;
import com.inet.report.formula.ast.ConstantValue;
import com.inet.report.formula.ast.EvaluableSequence;
import com.inet.report.formula.ast.FieldRef;
import com.inet.report.formula.ast.FormulaVariable;
import com.inet.report.formula.ast.FunctionNode;
import com.inet.report.formula.ast.RecordPhase;
import com.inet.report.formula.debug.BreakPointProvider;
import com.inet.report.formula.debug.DebugExecutionCallback;
import com.inet.report.formula.debug.DebugPointControl;
import com.inet.report.formula.debug.DebugReferences;
import com.inet.report.formula.debug.DefaultDebugger;
import com.inet.report.formula.debug.IFormulaDebugger;
import com.inet.report.formula.highlighter.Descriptor;
import com.inet.report.formula.highlighter.Highlighter;
import com.inet.report.formula.javafunctions.ConfigBasedMethodProvider;
import com.inet.report.formula.javafunctions.MethodProvider;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.FunctionParser;
import com.inet.report.formula.parser.LexerBase;
import com.inet.report.formula.parser.ParserBase;
import com.inet.report.formula.parser.SignaturesAndMapping;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.renderer.thread.SessionLocator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Class implementing all methods which deal with formulas and the inside
 * structures of the formulas.
 */
public class FormulaTypes implements FormulaEnvironment, Serializable {

    /**
     * Parser for the basic syntax; cachedParserFalse holds the other one. Both are transient and
     * created on demand.
     */
    private transient ParserBase cachedParserTrue;

    private transient ParserBase cachedParserFalse;

    private final ReportContext<?> report;

    /**
     * Internal summary fields found or created by evaluateSummary, without duplicates.
     */
    private final ArrayList<SummaryField> summaryFields = new ArrayList<SummaryField>();

    private final VariableScopeProvider variableScopes;

    /**
     * Stays null until the first translation key is registered.
     */
    private Set<String> translationKeys;

    private FormulaContext sharedEvaluator;

    private transient FunctionParser formulaParser;

    private MethodProvider methodProvider;

    public static final Set<Class<?>> reservedClasses = new HashSet<Class<?>>() {

        {
            add( Engine.class );
            // Servlet classes are optional at run time; if they cannot be loaded, only Engine
            // stays reserved.
            try {
                add( HttpSession.class );
                add( HttpServletRequest.class );
            } catch( Throwable e ) {
                // ignore. Class is not available
            }
        }
    };

    private final AstErrors astEvaluator;

    /**
     * Creates a closure for processing formulas and their contents.
     *
     * @param report the report for which the formulas are evaluated.
     * @param variableScopes the provider of the variable scopes
     */
    public FormulaTypes( ReportContext<?> report, VariableScopeProvider variableScopes ) {
        this.report = report;
        this.variableScopes = variableScopes;
        this.astEvaluator = new AstErrors( this );
        this.methodProvider = createMethodProvider();
    }

    public static ConfigBasedMethodProvider createMethodProvider() {
        return new ConfigBasedMethodProvider( ReportStartup.getFormulaExpanderClass(), reservedClasses );
    }

    /**
     * Evaluates from the given AST at which time the variable / references is evaluated. Can also be used to check
     * where a AST has it variable handling.
     *
     * @param node to check
     * @return one of the following values, -1 if there is no variables / evaluate time
     *         <ul>
     *         <li> 0 (before reading records)</li>
     *         <li> 1 (while reading records)</li>
     *         <li> 2 (while printing records)</li>
     *         </ul>
     */
    public static int findEvaluateTime( Evaluable node ) {
        // Returns -1 for null input, when no record phase is found, or when the phase cannot
        // report its time.
        if( node == null ) {
            return -1;
        }
        // A function node is judged by its body.
        if( node instanceof FunctionNode ) {
            node = ((FunctionNode)node).getBody();
        }
        if( node instanceof RecordPhase ) {
            try {
                return node.getEvaluateTime( null );
            } catch( ReportException e ) {
                // ignore
            }
            return -1;
        }
        if( node instanceof EvaluableSequence ) {
            EvaluableSequence seq = (EvaluableSequence)node;
            // In a sequence only the first record-phase child decides; later children are not
            // inspected.
            for( int i = 0; i < seq.size(); i++ ) {
                if( seq.getChildren()[i] instanceof RecordPhase ) {
                    try {
                        return seq.getChildren()[i].getEvaluateTime( null );
                    } catch( ReportException e ) {
                        // ignore
                    }
                    return -1;
                }
            }
        }
        return -1;
    }

    @Override
    public void setFormulaField( FormulaField field ) {
        // The field is removed from the formula-field list of every variable in all three scopes;
        // scopes that are null are skipped.
        VariableMap init = this.variableScopes.getPrimaryVariables();
        VariableMap dataVariables = this.variableScopes.getSecondaryVariables();
        VariableMap printVariables = this.variableScopes.getTertiaryVariables();
        if( init != null ) {
            for( FormulaVariable var : init.values() ) {
                var.getFormulaFields().remove( field );
            }
        }
        if( dataVariables != null ) {
            for( FormulaVariable var : dataVariables.values() ) {
                var.getFormulaFields().remove( field );
            }
        }
        if( printVariables != null ) {
            for( FormulaVariable var : printVariables.values() ) {
                var.getFormulaFields().remove( field );
            }
        }
    }

    /**
     * Evaluates a formula as method.
     *
     * @param name the formula source code
     * @param parameter optional parameters
     * @return the result of the evaluation
     * @throws ReportException
     */
    public Object evaluate( String name, boolean asClassicFunction, Field field, Object parameter ) throws ReportException {
        // Parses afresh on every call, with evaluate time 0 and the default null behavior. The
        // name argument holds the formula source.
        return parseFormulaWithNullBehavior( name, asClassicFunction, 0, parameter, field ).eval();
    }

    /**
     * Returns a string representation of a evaluate time constant.
     *
     * @param evaluateTime the evaluate time to decode.
     * @return the string representation of the evaluate time.
     */
    public static String describeEvaluateTime( int evaluateTime ) {
        switch( evaluateTime ) {
            case 0:
                return "before reading records";
            case 1:
                return "while reading records";
            case 2:
                return "while printing records";
            default:
                return "unknown evaluate time " + evaluateTime;
        }
    }

    /**
     * Returns the type of the return value.
     * <p>
     * This is the basis which is used for all return values.
     *
     * @param returnValue return value to check type
     * @return the type of the formula
     */
    public static String getValueTypeString( int returnValue ) {
        String s = ""; //$NON-NLS-1$
        // -1 is the "unknown" marker and is checked before any bit test, because all its bits are
        // set.
        if( returnValue == -1 ) {
            return "UNKNOWN TYPE"; //$NON-NLS-1$
        }

        // The array and range bits are masked off to select the base type and appended afterwards:
        // 0x106 masks to 6 and gives "NumberArray", while 0x100 masks to 0 and gives "Array".
        switch( returnValue & 0xc7f ) {
            case 0:
                if( isRangeArray( returnValue ) ) {
                    return "RangeArray"; //$NON-NLS-1$
                }
                if( isArray( returnValue ) ) {
                    return "Array"; //$NON-NLS-1$
                }
                if( isRange( returnValue ) ) {
                    return "Range"; //$NON-NLS-1$
                }
                return "No return value"; //$NON-NLS-1$
            case 1024:
                s += "Object"; //$NON-NLS-1$
                break;
            case 2048:
                s += "Null"; //$NON-NLS-1$
                break;
            case 11:
                s += "String"; //$NON-NLS-1$
                break;
            case 6:
                s += "Number"; //$NON-NLS-1$
                break;
            case 9:
                s += "Date"; //$NON-NLS-1$
                break;
            case 10:
                s += "Time"; //$NON-NLS-1$
                break;
            case 15:
                s += "Datetime"; //$NON-NLS-1$
                break;
            case 7:
                s += "Currency"; //$NON-NLS-1$
                break;
            case 8:
                s += "Boolean"; //$NON-NLS-1$
                break;
            case 14:
                s += "Binary"; //$NON-NLS-1$
                break;
            case 20:
                return "Field"; //$NON-NLS-1$
            case 1044:
                return "Object Field"; //$NON-NLS-1$
            case 31:
                return "String Field"; //$NON-NLS-1$
            case 26:
                return "Number Field"; //$NON-NLS-1$
            case 29:
                return "Date Field"; //$NON-NLS-1$
            case 30:
                return "Time Field"; //$NON-NLS-1$
            case 35:
                return "Datetime Field"; //$NON-NLS-1$
            case 27:
                return "Currency Field"; //$NON-NLS-1$
            case 28:
                return "Boolean Field"; //$NON-NLS-1$
            default:
        }

        // Range array is tested before array and range because a range array satisfies both of the
        // later tests as well.
        if( isRangeArray( returnValue ) ) {
            s += "RangeArray"; //$NON-NLS-1$
        } else if( isArray( returnValue ) ) {
            s += "Array"; //$NON-NLS-1$
        } else if( isRange( returnValue ) ) {
            s += "Range"; //$NON-NLS-1$
        }

        return s;
    }

    /**
     * Checks if the return type is array.
     *
     * @param returnValue the return type to check
     * @return the return value
     */
    public static final boolean isArray( int returnValue ) {
        if( returnValue == -1 ) {
            return false;
        }
        return (returnValue & 0x100) > 0;
    }

    /**
     * Checks if the return type is range.
     *
     * @param returnValue the return type to check
     * @return the return value
     */
    public static final boolean isRange( int returnValue ) {
        if( returnValue == -1 ) {
            return false;
        }
        return (returnValue & 0x80) > 0;
    }

    /**
     * Checks if the return type is rangeArray.
     *
     * @param returnValue the return type to check
     * @return the return value
     */
    public static final boolean isRangeArray( int returnValue ) {
        if( returnValue == -1 ) {
            return false;
        }
        // Both bits 0x100 and 0x80 must be set, so a range array also passes isArray and isRange;
        // callers must test this first, as getValueTypeString does.
        return (returnValue & 0x180) == 0x180;
    }

    /**
     * Adds the values of the primary and secondary variables to the given storage.
     *
     * @param valueSet the ValueSet to add
     */
    public void addReferenceSet( VariableStorage valueSet ) {
        variableScopes.getPrimaryVariables().copyValuesTo( valueSet.valueHead );
        variableScopes.getSecondaryVariables().copyValuesTo( valueSet.snapshotHead );
    }

    /**
     * Restores the values of the primary and secondary variables from the given storage.
     */
    public void removeReferenceSet( VariableStorage scope ) {
        variableScopes.getPrimaryVariables().restoreValuesFrom( scope.valueHead );
        variableScopes.getSecondaryVariables().restoreValuesFrom( scope.snapshotHead );
    }

    /**
     * Evaluates the primary variables at initialization time.
     */
    public void registerCallback() throws ReportException {
        VariableScopeProvider list = variableScopes;
        VariableMap vars = list.getPrimaryVariables();
        // Uses a fresh engine with no data and no field.
        vars.evaluateVariablesInScope( new ReportFormulaEngine( this, report, astEvaluator, getFormulaParser(), null, null ), 1 );
    }

    /**
     * Returns the formula fields that are using a variable with given name. The result of this call is only valid while
     * the report is not modified. The call will be expensive in case the intern formulas are creating reports again and
     * again.
     *
     * @param variablename the name of the variable
     * @return an array of formulas fields that use the given variable.
     */
    public FormulaField[] getVariableReferences( String variablename ) {
        // The result is collected from all three variable scopes in order: primary, secondary,
        // tertiary.
        ArrayList<FormulaField> ff = new ArrayList<FormulaField>();
        FormulaVariable var;
        VariableMap vars = variableScopes.getPrimaryVariables();
        var = vars.get( variablename );
        if( var != null ) {
            ff.addAll( var.getFormulaFields() );
        }

        vars = variableScopes.getSecondaryVariables();
        var = vars.get( variablename );
        if( var != null ) {
            // temporary fields in secondary variables are getting listed multiple times.
            for( FormulaField ffTemp : var.getFormulaFields() ) {
                // Only the instance registered under its name counts, so other formula fields with
                // the same name are skipped here.
                if( report.getFields().getFormulaField( ffTemp.getName() ) == ffTemp ) {
                    ff.add( ffTemp );
                }
            }
        }

        vars = variableScopes.getTertiaryVariables();
        var = vars.get( variablename );
        if( var != null ) {
            ff.addAll( var.getFormulaFields() );
        }

        // temporary fields are not valid formula fields here. Well it is true that the user temporary formulas is for
        // all fields but the internal temporary formulas can be in any part of the report. then they should not be
        // considered as
        // valid formulas.
        ArrayList<Section> sections = null;
        // Iterates backwards so that remove(i) never shifts entries that are still to be visited.
        for( int i = ff.size() - 1; i >= 0; i-- ) {
            FormulaField ffTemp = ff.get( i );
            // Formulas registered under their own name are kept. Others are kept only if the
            // element they belong to is a section or lies inside one.
            if( report.getFields().getFormulaField( ffTemp.getName() ) != null ) {
                continue;
            }
            // Sections are fetched once, and only when a candidate needs them.
            if( sections == null ) {
                sections = report.getSections();
            }
            ReportComponent element = ffTemp.getElementOfPropertyFormula();
            if( sections.indexOf( element ) >= 0 ) {
                continue;
            }
            if( element instanceof Element && containsElement( sections, (Element)ffTemp.getElementOfPropertyFormula() ) ) {
                continue;
            }
            // temporary formula to remove
            ff.remove( i );
        }
        return ff.toArray( new FormulaField[ff.size()] );
    }

    private boolean containsElement( ArrayList<Section> sections, Element element ) {
        for( Section section : sections ) {
            Element[] secElements = section.getElements();
            for( Element e : secElements ) {
                if( element.equals( e ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the scope of the variable.
     *
     * @return the variable scopes
     */
    @Override
    public VariableScopeProvider getVariableScopes() {
        return variableScopes;
    }

    /**
     * Called for every summary field in the formula.
     * <p>
     *
     * @param fr a sumFieldReference
     * @param location the caller position in the formula for Evaluator error messages
     * @return the matching SummaryField
     * @throws ReportException
     */
    @Override
    public SummaryField evaluateSummary( FieldRef fr, FormulaPosition location ) throws ReportException {
        String fieldname;
        String name;
        if( fr.getField2() instanceof Field ) {
            fieldname = ((Field)fr.getField2()).getName();
            name = ((Field)fr.getField2()).getRefName();
        } else {
            fieldname = stripPrefix( (String)fr.getField2(), ReportContext.fieldTypeOf( (String)fr.getField2() ) );
            name = (String)fr.getField2();
        }

        Fields fields = report.getFields();
        String table = fr.getTableName();
        String group = fr.getGroup();
        String tableName = stripPrefix( table, ReportContext.fieldTypeOf( table ) );
        String groupName = stripPrefix( group, ReportContext.fieldTypeOf( group ) );
        int operation = fr.getNth();
        int nth = evaluateInt( fr.getNthExpr() );
        int id = fr.getIndex();
        // The unique name is generated before the existence check, even when an existing summary
        // field is returned.
        String generatedName = generateUniqueName( fr.getNth(), fields, name, tableName, groupName );

        Group tempGroup = null;
        // A group lookup failure is kept rather than thrown, so an existing matching summary field
        // is still returned. The error surfaces only when a new summary field would have to be
        // created.
        ReportException error = null;
        try {
            tempGroup = findGroup( location, group, id );
        } catch( ReportException re ) {
            error = re;
        }
        // The reference index is moved to the section of the group found, so later lookups for
        // this reference match that group directly.
        if( tempGroup != null ) {
            fr.setIndex( tempGroup.getSectionWillBePrinted() );
            id = tempGroup.getSectionWillBePrinted();
        }

        SummaryField sf = fields.sumFieldExists( fr.getNth(), fieldname, tableName, groupName, nth, id );
        if( sf == null ) {

            // A missing field or second field is reported before any deferred group error.
            Field field = report.resolveField( true, name );
            if( field == null ) {
                throw FormulaException.create( ErrorCode.FieldRequired, location );
            }
            Field field2 = null;
            if( table != null ) {
                field2 = report.resolveField( true, table );
                if( field2 == null ) {
                    throw FormulaException.create( ErrorCode.FieldRequired, location );
                }
            }
            if( error != null ) {
                throw error;
            }
            sf = fields.addSummaryField( field, operation, generatedName );

            sf.setSummaryNth( nth );
            if( field2 != null ) {
                sf.setField2nd( field2 );
            }
            if( tempGroup != null ) {
                sf.setGroup( tempGroup );
            }

            ColumnQueryFactory.setSummaryFlag( sf, true );
        }
        // Only internal summary fields are tracked in summaryFields.
        if( sf.isInternalField() ) {
            trackSummaryField( sf );
        }
        return sf;
    }

    private Group findGroup( FormulaPosition location, String group, int id ) throws ReportException {
        Group tempGroup = null;
        // Without a group name there is no group and no error.
        if( group != null ) {
            Field field = report.resolveField( true, group );
            if( field == null ) {
                throw FormulaException.create( ErrorCode.FieldRequired, location );
            }
            // An exact match on group field and section wins; the fallbacks below apply only when
            // it fails.
            tempGroup = findGroupWithSection( report, field, id );
            if( tempGroup == null ) {
                List<Group> groups = findGroupsForField( report, field ); // also handles null fields
                // With no section given, a single group for the field is taken. Several groups
                // make the reference ambiguous.
                if( groups.size() == 1 && id == -1 ) {
                    tempGroup = groups.get( 0 );
                } else if( groups.size() > 1 && id == -1 ) {
                    throw FormulaException.create( ErrorCode.GroupTypeRequired, location, field.getName() );
                } else if( id != -1 ) {
                    // search group failed but group field is valid
                    String errorName = groupConditionName( id );
                    throw FormulaException.create( ErrorCode.GroupRequiredWithType, location, field.getName(), errorName );
                } else {
                    throw FormulaException.create( ErrorCode.GroupRequired, location, field.getName() );
                }
            }
        }
        return tempGroup;
    }

    private String groupConditionName( int id ) {
        // Reverse lookup of the condition name by its id. Ids without an entry give "Unknown".
        for( Map.Entry<String, Integer> me : SignaturesAndMapping.GROUP_CONDITION.entrySet() ) {
            if( me.getValue() == id ) {
                return me.getKey();
            }
        }
        return "Unknown";
    }

    private void trackSummaryField( SummaryField sf ) {
        if( !summaryFields.contains( sf ) ) {
            summaryFields.add( sf );
        }
    }

    private String stripPrefix( String s, int fieldType ) {
        // A type below 1 or a null name yields null, not the input. Type 14 keeps the name
        // unchanged; every other type loses its first character, so a five-character name comes
        // back with four.
        if( fieldType < 1 || s == null ) {
            return null;
        }
        if( fieldType == 14 ) {
            // no prefix to strip
            return s;
        }
        return s.substring( 1 );
    }

    /**
     * Evaluates the argument Evaluable to int.
     *
     * @param argument the expression to evaluate
     * @return the integer value of the argument
     */
    private int evaluateInt( Evaluable argument ) {
        // A missing expression, a non-numeric result or any exception all yield 0. Fractions are
        // truncated, so 2.9 becomes 2.
        if( argument == null ) {
            return 0;
        }
        try {
            Object obj = argument.eval( new ReportFormulaEngine( this, report, astEvaluator, getFormulaParser(), null, null ) );
            if( !(obj instanceof Number) ) {
                return 0;
            }
            return ((Number)obj).intValue();
        } catch( Exception e ) {
            return 0;
        }
    }

    private String generateUniqueName( int operation, Fields fields, String name, String table, String group ) {
        int loop0 = 0;
        String generatedName;
        // The first attempt has no suffix; later attempts append " #1", " #2" and so on, until the
        // name is not taken.
        do {
            generatedName = SummaryField.generateName( name, group, operation, table ) + (loop0 == 0 ? "" : " #" + loop0);
            loop0++;
        } while( fields.checkIfNameExists( 11, generatedName ) );
        return generatedName;
    }

    private Group findGroupWithSection( FieldRegistry report, Field field, int location ) throws ReportException {
        if( field == null ) {
            return null;
        }
        for( int i = 0; i < report.getGroupCount(); i++ ) {
            Group currentGroup = report.getGroup( i );
            // Null groups and groups without a field are skipped; fields are compared with equals.
            if( currentGroup == null || currentGroup.getField() == null || !currentGroup.getField().equals( field ) ) {
                continue;
            }

            if( currentGroup.getSectionWillBePrinted() == location ) {
                return currentGroup;
            }
        }
        return null;
    }

    private List<Group> findGroupsForField( FieldRegistry report, Field field ) throws ReportException {
        List<Group> groups = new ArrayList<Group>();
        if( field == null ) {
            return groups;
        }
        for( int i = 0; i < report.getGroupCount(); i++ ) {
            Group currentGroup = report.getGroup( i );
            if( currentGroup == null || currentGroup.getField() == null || !currentGroup.getField().equals( field ) ) {
                continue;
            }
            groups.add( currentGroup );
        }
        return groups;
    }

    /**
     * @return Returns the summaryFields.
     */
    public ArrayList<SummaryField> getSummaryFields() {
        // Returns the internal list itself, so changes made by a caller alter the tracked summary
        // fields.
        return summaryFields;
    }

    /**
     * @return the shared Evaluator for this report
     */
    public AstEvaluator getAstEvaluator() {
        return astEvaluator;
    }

    /**
     * We add translation keys using this function
     *
     * @param node evaluable to register
     */
    @Override
    public void registerEvaluable( Evaluable node ) {
        // Only constants are indexed; each is evaluated with a fresh token evaluator and kept only
        // if it yields a string.
        if( node == null || !(node instanceof ConstantValue) ) {
            return;
        }

        try {
            Object key = ((ConstantValue)node).eval( createTokenEvaluator() );
            if( key != null && key instanceof String ) {
                // The set is created on the first key, so getTranslationKeys returns null until
                // then.
                if( translationKeys == null ) {
                    translationKeys = new HashSet<String>();
                }
                translationKeys.add( (String)key );
            }
        } catch( ReportException e ) {
            // A failed evaluation does not stop registration; it is logged only when warnings are
            // enabled.
            if( BaseUtils.isWarning() ) {
                BaseUtils.warning( "Could not index translation key '" + node + "'" );
            }
        }

    }

    /**
     * Get all translation keys used in the report.
     *
     * @return all translation keys, null if there are no keys
     */
    public Set<String> getTranslationKeys() {
        return translationKeys;
    }

    /**
     * Common method for parsing formulas.
     *
     * @param formulaData the user defined {@link IFormulaData}
     * @param data the form field or {@link Field}
     * @param field the field
     */
    public final FormulaEngine parseWithData( IFormulaData formulaData, Object data, Field field ) throws ReportException {
        GroupedRowAccess recordAccess;
        // Record access comes from the current session when one exists, otherwise from the report
        // itself.
        if( SessionLocator.exists() ) {
            recordAccess = SessionLocator.getCurrent().getDataProvider( report );
        } else {
            recordAccess = report.getReportData();
        }
        FormulaEngine f = new FormulaEvaluation( recordAccess, report, field, data );
        f.setFormulaData( formulaData );
        f.parse();
        return f;
    }

    /**
     * Common method for creating a formula evaluator without parsing it.
     *
     * @param formula formula source code
     * @param asClassicFormula the flag that describes if the formula is classic formula
     * @param evaluateTime the time to evaluate the formula
     * @param nullBehavior the behavior in case of parameter of nullBehavior
     * @param data the form field or {@link Field}
     * @throws ReportException
     */
    public final FormulaEngine createEvaluator( String formula, boolean asClassicFormula, int evaluateTime, int nullBehavior, Object data, Field field ) throws ReportException {
        // The formula is configured but not parsed; parse errors surface only when parse is
        // called, as in parseFormula.
        ReportFormulaEngine evaluator = new ReportFormulaEngine( this, report, astEvaluator, getFormulaParser(), data, field );
        evaluator.setFormulaType( evaluateTime );
        evaluator.setBasicSyntax( asClassicFormula );
        evaluator.setFormulaText( formula );
        evaluator.setNullBehavior( nullBehavior );
        return evaluator;
    }

    /**
     * Common method for parsing formulas.
     *
     * @param formula formula source code
     * @param asClassicFormula the flag that describes if the formula is classic formula
     * @param evaluateTime the time to evaluate the formula
     * @param nullBehavior the behavior in case of parameter of nullBehavior
     * @param data the form field or {@link Field}
     */
    public final FormulaExpression parseFormula( String formula, boolean asClassicFormula, int evaluateTime, int nullBehavior, Object data, Field field ) throws ReportException {
        FormulaEngine params = createEvaluator( formula, asClassicFormula, evaluateTime, nullBehavior, data, field );

        params.parse();
        return params;
    }

    /**
     * Common method for parsing formulas with the default null behavior.
     *
     * @param formula formula source code
     * @param asClassicFormula the flag that describes if the formula is classic formula
     * @param evaluateTime the time to evaluate the formula
     * @param data the form field or {@link Field}
     * @throws ReportException
     */
    public final FormulaExpression parseFormulaWithNullBehavior( String formula, boolean asClassicFormula, int evaluateTime, Object data, Field field ) throws ReportException {
        return parseFormula( formula, asClassicFormula, evaluateTime, 0, data, field );
    }

    /**
     * Create a evaluation for the token of a parser
     *
     * @param parser a parser object
     * @param data the form field or {@link Field}
     * @return evaluator for a parsed formula
     */
    public ReportFormulaEngine createEvaluatorFromParser( FunctionParser parser, Object data, Field field ) {
        return new ReportFormulaEngine( this, report, astEvaluator, parser, data, field );
    }

    /**
     * Create a Evaluator which is used in case of constants and user function parameter
     *
     * @return PureFormulaEvaluator
     */
    protected FormulaContext createTokenEvaluator() {
        return new ReportFormulaEngine( this, report, astEvaluator, getFormulaParser(), null, null );
    }

    /**
     * Return the Evaluator that only holds settings. It is created on demand and holds the current formula settings. It
     * is used while resolving field references and in case an argument of a formula must be evaluated immediately. It
     * must not be used to parse or execute formulas with it.
     *
     * @return Evaluator instance for this report
     */
    @Override
    public synchronized FormulaContext getSettings() {
        // Created once and shared by all callers; the method is synchronized so only one instance
        // is built.
        if( this.sharedEvaluator == null ) {
            this.sharedEvaluator = new ReportFormulaEngine( this, report, astEvaluator, getFormulaParser(), null, null );
        }
        return this.sharedEvaluator;
    }

    /**
     * Create the debugging helper. Can only work if the helper objects have already be set. Returns null if the
     * debugging has not been set up correct and now factories are found or other issues exists.
     * 
     * @return the debugger or null
     */
    public DefaultDebugger createDebugger() {
        if( report == null || report.getEngine() == null ) {
            return null;
        }
        Engine engine = report.getEngine();
        Properties props = engine.getMetaProperties();
        // Parent properties default to the engine's own, which also covers a failure to reach the
        // parent.
        Properties parentProps = props;
        try {
            if( engine.isSubEngine() ) {
                parentProps = engine.getParent().getMetaProperties();
            }
        } catch( ReportException e ) {
            // ignore
        }
        DebugReferences dbgReferences = ((DebugReferences)props.get( "ReferencesTable" ));
        BreakPointProvider dbgBreakPoints = ((BreakPointProvider)props.get( "BreakPointProvider" ));
        // The callback is taken from the parent engine first, so a sub-engine reports to its
        // parent's callback.
        DebugExecutionCallback callback = ((DebugExecutionCallback)parentProps.get( "DebugExecutionCallback" ));
        if( callback == null ) {
            // fall back to the engine's own properties
            callback = ((DebugExecutionCallback)props.get( "DebugExecutionCallback" ));
        }

        // A debugger is returned only when references, an active breakpoint provider and a
        // callback are all present.
        if( dbgReferences == null || dbgBreakPoints == null || !dbgBreakPoints.isActive() || callback == null ) {
            return null;
        }

        // The initial stepType is RUN.
        DebugPointControl.StepType initialStep = DebugPointControl.StepType.RUN;

        return new DefaultDebugger( report.getEngine(), dbgReferences, dbgBreakPoints, callback, initialStep );
    }

    /**
     * Returns the cached parser configuration for the given syntax.
     */
    @Override
    public final ParserBase getParserConfig( boolean basicSyntax ) {
        // One parser per syntax, built on first use. The fields are transient, so they are rebuilt
        // after deserialization.
        if( basicSyntax ) {
            if( cachedParserTrue == null ) {
                cachedParserTrue = ParserBase.createParser( 1002 );
            }
            return cachedParserTrue;
        }

        if( cachedParserFalse == null ) {
            cachedParserFalse = ParserBase.createParser( 1001 );
        }
        return cachedParserFalse;
    }

    @Override
    public Locale getMessageLocale() {
        return report.messageLocale;
    }

    @Override
    public Locale getDisplayLocale() {
        return report.displayLocale;
    }

    @Override
    public Locale getFormatLocale() {
        return report.formatLocale;
    }

    @Override
    public com.inet.report.formula.userfunctions.UserFunctionLookup getUserFunction( String name ) {
        return ((com.inet.report.formula.userfunctions.UserFunctionLookup)report.getFields().getFunction( name ));
    }

    @Override
    public void setFunctionName( String name ) {
        if( name == null || name.length() == 0 ) {
            ArgumentErrors.invalidArgument( "null", "name", null );
        }
        try {
            // The name must lex to exactly two tokens with a first token of type 301, under both
            // syntaxes; a lexer failure counts as invalid too.
            List<Token> tokens = LexerBase.create( 1001 ).tokenize( name );
            if( tokens.size() != 2 || tokens.get( 0 ).getType() != 301 ) {
                throw ArgumentErrors.invalidArgument( name, "name", null );
            }
            tokens = LexerBase.create( 1002 ).tokenize( name );
            if( tokens.size() != 2 || tokens.get( 0 ).getType() != 301 ) {
                throw ArgumentErrors.invalidArgument( name, "name", null );
            }
        } catch( FormulaParserException fmException ) {
            throw ArgumentErrors.invalidArgument( name, "name", null );
        }

        // Names of existing functions and of known symbols such as variables or built-in functions
        // are refused.
        if( getFormulaParser().findFunction( name ) != null ) {
            throw ArgumentErrors.invalidArgument( name, "name", null );
        }

        if( SignaturesAndMapping.getSymbolForIdentifier( name ) >= 0 ) {
            // is a variable or builtin function name
            throw ArgumentErrors.invalidArgument( name, "name", null );
        }

    }

    public FunctionParser getFormulaParser() {
        // Built on first use; the field is transient, so a deserialized instance creates a new
        // parser here.
        if( formulaParser == null ) {
            formulaParser = new FunctionParser( this );
        }
        return formulaParser;
    }

    @Override
    public void addReference( String oldName, String refName, ReferencedObject ref ) {
        for( ReferenceHolder holder : ref.getReferenceHolders() ) {
            if( holder instanceof IFormulaData ) {
                IFormulaData formulaData = (IFormulaData)holder;
                List<Descriptor> descriptors = Highlighter.getHighlighter( report.getEngine() ).getHighlights( formulaData, null );
                String formula = formulaData.getFormula();
                // Each replacement shifts later text by the length difference. Renaming "abc" to
                // "abcdef" adds 3, so an occurrence reported at 20 is read at 23 after one earlier
                // replacement.
                int offset = refName.length() - oldName.length();
                boolean changed = false;
                int currentOffset = 0;
                // Descriptor positions refer to the formula text as it was before any replacement,
                // so currentOffset is added to every position.
                for( Descriptor descriptor : descriptors ) {
                    if( descriptor.getType() == Descriptor.TYPE.userFunction ) {
                        // Only user-function highlights are renamed, and the old name is compared
                        // without regard to case.
                        if( oldName.equalsIgnoreCase( formula.substring( descriptor.getStart() + currentOffset, descriptor.getStart() + descriptor.getLength() + currentOffset ) ) ) {
                            formula = formula.substring( 0, descriptor.getStart() + currentOffset ) + refName + formula.substring( descriptor.getStart() + descriptor.getLength() + currentOffset );
                            currentOffset += offset;
                            changed = true;
                        }
                    }
                }
                // The formula is written back only when something was replaced, so unrelated
                // holders stay untouched.
                if( changed ) {
                    formulaData.setFormula( formula );
                }
            }
        }
    }

    /**
     * Set the java function expander class.
     * <p>
     * Can be null.
     *
     * @param methodProvider the provider, or null for the default provider
     */
    public void setMethodProvider( MethodProvider methodProvider ) {
        // A null provider restores the default, configured from the startup expander class with
        // the reserved classes.
        if( methodProvider != null ) {
            this.methodProvider = methodProvider;
        } else {
            this.methodProvider = createMethodProvider();
        }
        report.setMethodProvider( methodProvider );
    }

    /**
     * Gets the current provider for java functions.
     *
     * @return class provider
     */
    @Override
    public MethodProvider getMethodProvider() {
        return methodProvider;
    }

    @Override
    public IFormulaDebugger getDebugger() {
        // Builds a new debugger on every call, or returns null when debugging is not set up.
        return createDebugger();
    }

    @Override
    public FormulaExpression createResult( IFormulaData source, Object data, Field dataStorage ) throws ReportException {
        return parseWithData( source, data, dataStorage );
    }
}
