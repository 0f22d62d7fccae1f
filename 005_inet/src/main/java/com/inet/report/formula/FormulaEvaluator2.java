package com.inet.report.formula;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.report.DataFormulaContext;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.FieldExceptions;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.ReportComponent;
import com.inet.report.ReportContext2;
import com.inet.report.ReportDataSource;
import com.inet.report.ReportDefaults;
import com.inet.report.ReportException;
import com.inet.report.ReportHelpers;
import com.inet.report.Section;
import com.inet.report.SummaryField;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.formula.ast.ConstantNode;
import com.inet.report.formula.ast.FieldNode;
import com.inet.report.formula.ast.FormulaAssignment;
import com.inet.report.formula.ast.FormulaFunctions;
import com.inet.report.formula.ast.ReadingRecordsNode;
import com.inet.report.formula.ast.StatementBlock;
import com.inet.report.formula.ast.VariableNode;
import com.inet.report.formula.debug.BreakPointProvider;
import com.inet.report.formula.debug.DebugConfiguration;
import com.inet.report.formula.debug.DebugExecutionCallback;
import com.inet.report.formula.debug.DebugSentinel;
import com.inet.report.formula.debug.FormulaCollector;
import com.inet.report.formula.debug.FormulaDebugger;
import com.inet.report.formula.debug.ReferencesTable;
import com.inet.report.formula.javafunctions.FunctionExpanderRegistry;
import com.inet.report.formula.javafunctions.FunctionIndex;
import com.inet.report.formula.parser.FunctionRegistry;
import com.inet.report.formula.parser.FunctionResolver;
import com.inet.report.formula.parser.Lexer;
import com.inet.report.formula.parser.ParseContext2;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.formula.parser.SyntaxParser;
import com.inet.report.formula.userfunctions.DefaultUserFunction;
import com.inet.report.renderer.base.RenderSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Manages the formulas, variables and summary fields of a report.
 */
public class FormulaEvaluator2 implements FormulaContext2, Serializable {

    private final ReportContext2<?> report;

    private final FormulaFunctions astContext;

    private transient SyntaxParser parserWithAll;

    private transient SyntaxParser parserPlain;

    private final ArrayList<SummaryField> summaryFields = new ArrayList<>();

    private final FormulaStore variables;

    private Set<String> translationKeys;

    private EvaluationContext defaultContext;

    private transient FunctionResolver parserContext;

    private FunctionIndex functionLibrary;

    /**
     * Java expressions with this classes as reference are not allowed in formulas.
     */
    public static final Set<Class<?>> reservedClasses = new HashSet<Class<?>>()
    {
        {
            // Engine must never be reachable from formula Java expressions; it is added first so
            // the set always contains it even when the servlet classes below cannot be loaded.
            add( Engine.class );
            // Referencing the servlet classes throws a linkage error when the servlet API is
            // absent, so Throwable is caught rather than Exception and the set is still built.
            try
            {
                add( HttpSession.class );
                add( HttpServletRequest.class );
            }
            catch( Throwable th )
            {
                // the servlet classes are not always available
            }
        }
    };

    /**
     * This property contains the FunctionExpanderRegistry.
     *
     * @see FunctionExpanderRegistry
     * @see ConfigKey#FORMULA_EXPANDER_CLASS
     */
    private static final ConfigValue<FunctionExpanderRegistry> formulaExpanderConfig = new ConfigValue<FunctionExpanderRegistry>(
                                                                                                                                ConfigKey.FORMULA_EXPANDER_CLASS )
    {
        // Called when the configured key value is converted; the registry receives the reserved
        // classes so expanders can refuse them.
        @Override
        protected FunctionExpanderRegistry convert( @Nonnull String value ) throws IllegalArgumentException
        {
            return new FunctionExpanderRegistry( value, reservedClasses );
        }
    };

    /**
     * Create a formula manager.
     *
     * @param report current report
     * @param formulas container for formula fields and variables
     */
    public FormulaEvaluator2(ReportContext2<?> report, FormulaStore formulas) {
        this.report = report;
        this.variables = formulas;
        astContext = new FormulaFunctions(this);
        // The function library is never null after construction; setFunctionLibrary also falls
        // back to this default when given null.
        functionLibrary = getDefaultExpander();
    }

    /**
     * Return the default FormulaExpander.
     *
     * @return FunctionExpanderRegistry
     * @see FunctionExpanderRegistry
     * @see ConfigKey#FORMULA_EXPANDER_CLASS
     */
    public static FunctionExpanderRegistry getDefaultExpander()
    {
        return formulaExpanderConfig.get();
    }

    /**
     * Returns the evaluate time - that is, when the formula or a formula referenced within was evaluated - of
     * expression.
     *
     * @param expression to be evaluated
     * @return 0 (before reading records), 1 (while reading records), 2 (while printing records) or -1 for "don't know".
     */
    public static int evaluateTimeOf( Expression expression )
    {
        if( expression == null )
            return -1;

        // An assignment is unwrapped so that its right-hand side decides the evaluate time.
        if( expression instanceof FormulaAssignment )
            expression = ( (FormulaAssignment)expression ).getExpression();

        if( expression instanceof ReadingRecordsNode )
        {
            try
            {
                // Null is passed as evaluation context, so nodes must answer without one; a
                // ReportException maps to -1 ("don't know").
                return expression.getEvaluateTime( null );
            }
            catch( ReportException ex )
            {
                return -1;
            }
        }
        else if( expression instanceof StatementBlock )
        {

            StatementBlock block = (StatementBlock)expression;
            // the first statement that reads records defines the evaluate time
            for( int i = 0; i < block.size(); i++ )
            {
                // Only the first statement that reads records counts; later statements are not
                // inspected even if they would give a different time.
                if( block.getStatements()[i] instanceof ReadingRecordsNode )
                {
                    try
                    {
                        return block.getStatements()[i].getEvaluateTime( null );
                    }
                    catch( ReportException ex )
                    {
                        return -1;
                    }
                }
            }

        }

        // Any other expression kind, including a block with no record-reading statement, yields
        // -1.
        return -1;

    }

    /**
     * Remove all variables that are created by given field.
     *
     * @param formulaField formula field to search for
     */
    @Override
    public void removeFieldReferences( FormulaField formulaField )
    {
        // search variables of local scope
        VariableTable localVars = variables.getLocalVariables();
        // search variables of report scope
        VariableTable reportVars = variables.getReportVariables();
        // search variables of global scope
        VariableTable globalVars = variables.getGlobalVariables();
        // Each scope may be absent, so every table is checked for null before its variables are
        // visited.
        if( localVars != null )
        {
            // iterate all local variables and remove the formulaField from all
            for( VariableNode var : localVars.values() )
            {
                var.getFormulaFields().remove( formulaField );
            }
        }
        if( reportVars != null )
        {
            // iterate all report variables and remove the formulaField from all
            for( VariableNode var : reportVars.values() )
            {
                var.getFormulaFields().remove( formulaField );
            }
        }
        if( globalVars != null )
        {
            // iterate all global variables and remove the formulaField from all
            for( VariableNode var : globalVars.values() )
            {
                var.getFormulaFields().remove( formulaField );
            }
        }
    }

    /**
     * Evaluate the given formula text and return its result.
     *
     * @param text the formula text
     * @param isGlobalVarAllowed whether global variables are allowed
     * @param field the field that is evaluated
     * @param callback the parent object of the evaluation
     * @return the result of the formula
     * @throws ReportException if the evaluation fails
     */
    public Object evaluate( String text, boolean isGlobalVarAllowed, Field field, Object callback ) throws ReportException
    {
        // Type 0 with the default null handling of evaluateFormulaDefault.
        Evaluation formulaContext = evaluateFormulaDefault( text, isGlobalVarAllowed, 0, callback, field );
        return formulaContext.getResult();
    }

    /**
     * Give the name of the evaluate time in readable form.
     *
     * @param evalTime - evaluate time
     * @return name of evaluate time
     * @see #evaluateTimeOf(Expression)
     */
    public static String evaluateTimeName( int evalTime )
    {
        switch( evalTime )
        {
            case 0:
                return "before reading records";
            case 1:
                return "while reading records";
            case 2:
                return "while printing records";
            default:
                return "unknown evaluate time " + evalTime;
        }
    }

    /**
     * Name type with the given id.
     *
     * @param type type id
     * @return name of the type
     * @see FormulaField
     */
    public static String typeName( int type )
    {
        // -1 is the "unknown" marker and is handled before masking, since -1 & 0xC7F would be 3199
        // and fall through.
        if( type == -1 )
            return "UNKNOWN TYPE";
        String retVal = "";
        // bits 0xC7F hold the value type, bits 0x80 and 0x100 the range and array flags
        switch( type & 0xC7F )
        {
            case 6 :
                retVal += "Number";
                break;
            case 7 :
                retVal += "Currency";
                break;
            case 8 :
                retVal += "Boolean";
                break;
            case 9 :
                retVal += "Date";
                break;
            case 10 :
                retVal += "Time";
                break;
            case 11 :
                retVal += "String";
                break;
            case 15 :
                retVal += "Datetime";
                break;
            case 1024 :
                retVal += "Object";
                break;
            case 14 :
                retVal += "Binary";
                break;
            case 2048 :
                retVal += "Null";
                break;

            case 26 :
                return "Number Field";
            case 27 :
                return "Currency Field";
            case 28 :
                return "Boolean Field";
            case 29 :
                return "Date Field";
            case 30 :
                return "Time Field";
            case 31 :
                return "String Field";
            case 35 :
                return "Datetime Field";
            case 1044 :
                return "Object Field";
            case 20 :
                return "Field";
        }
        // The RangeArray test must come before isArray and isRange, because a range array sets
        // both the 0x100 and 0x80 bits.
        if( isRangeArray( type ) )
            retVal += "RangeArray";
        else if( isArray( type ) )
            retVal += "Array";
        else if( isRange( type ) )
            retVal += "Range";
        else if( ( type & 1 ) == 0 && ( type & 0xC7F ) == 0 ) // NoValue
            retVal = "No return value";

        return retVal;
    }

    /**
     * Check if a type represent an array of elements.
     *
     * @param type expression type
     * @return true if type is an array
     * @see FormulaField
     */
    public static final boolean isArray( int type )
    {
        if( type == -1 )
            return false;
        // Bit 0x100 marks an array; -1 would have every bit set, hence the guard above.
        return ( type & 0x100 ) > 0;
    }

    /**
     * Check if a type represent a field range.
     *
     * @param type expression type
     * @return true if type is an range
     * @see FormulaField
     */
    public static final boolean isRange( int type )
    {
        if( type == -1 )
            return false;
        // Bit 0x80 marks a range.
        return ( type & 0x80 ) > 0;
    }

    /**
     * Check it type is an array and an range
     *
     * @param type expression type
     * @return true if type is an array and an range
     * @see FormulaField
     */
    public static final boolean isRangeArray( int type )
    {
        if( type == -1 )
            return false;
        // Both bits must be set: 0x180 is true, 0x100 alone is false.
        return ( type & 0x180 ) == 0x180;
    }

    /**
     * Use for register a new formula variable.
     *
     * @param variable to add
     */
    public void addVariable( VariableDeclaration variable )
    {
        // A declaration carries one node per scope; both local and report tables are updated
        // together so they stay in step.
        variables.getLocalVariables().add( variable.localVariable );
        variables.getReportVariables().add( variable.reportVariable );
    }

    /**
     * Remove a variable from formula variables.
     *
     * @param variable to remove
     */
    public void removeVariable( VariableDeclaration variable )
    {
        // search in local variables
        variables.getLocalVariables().remove( variable.localVariable );
        // search in report variables
        variables.getReportVariables().remove( variable.reportVariable );
    }

    /**
     * Register the formula variables with a new evaluation context.
     *
     * @throws ReportException if the registration fails
     */
    public void registerFormulaVariable() throws ReportException
    {
        // The fresh evaluator has no parent and no evaluate field.
        variables.getLocalVariables().register( new FormulaEvaluator( this, report, astContext, getFormulaParser(), null, null ), 1 );
    }

    /**
     * @param varName name of the variable
     * @return the list of the formulas that are referencing a variable.
     */
    public FormulaField[] getVariableReferences( String varName )
    {
        ArrayList<FormulaField> list = new ArrayList<FormulaField>();

        VariableNode var = variables.getLocalVariables().get( varName );
        if( var != null )
            list.addAll( var.getFormulaFields() );

        var = variables.getReportVariables().get( varName );
        if( var != null )
        {
            for( FormulaField f : var.getFormulaFields() )
            {
                // A report variable entry counts only if the report still holds that exact formula
                // instance under its name; stale copies with the same name are skipped.
                if( report.getFields().getFormulaField( f.getName() ) == f )
                    list.add( f );
            }
        }

        var = variables.getGlobalVariables().get( varName );
        if( var != null )
            list.addAll( var.getFormulaFields() );

        // Formulas no longer registered as report fields are kept only if they are property
        // formulas whose owning component is still a section or an element inside one.
        if( list.size() > 0 )
        {
            ArrayList<Section> sections = null;
            // Iterating backwards keeps indices valid while removing entries.
            for( int i = list.size() - 1; i >= 0; i-- )
            {
                FormulaField formulaField = list.get( i );
                if( report.getFields().getFormulaField( formulaField.getName() ) == null )
                {
                    // Sections are fetched lazily, only when a candidate needs the check.
                    if( sections == null )
                        sections = report.getSections();
                    ReportComponent element = formulaField.getElementOfPropertyFormula();
                    if( sections.indexOf( element ) < 0 && !( element instanceof Element && containsElement( sections, (Element)formulaField.getElementOfPropertyFormula() ) ) )
                    {
                        list.remove( i );
                    }
                }
            }
        }

        return list.toArray( new FormulaField[list.size()] );
    }

    private boolean containsElement( ArrayList<Section> sections, Element element )
    {
        for( Section s : sections )
        {
            for( Element e : s.getElements() )
                if( element.equals( e ) )
                    return true;
        }
        return false;
    }

    @Override
    public FormulaStore getFormulaStore()
    {
        return variables;
    }

    @Override
    public SummaryField createSummaryField( FieldNode node, SourceLocation sourceLocation ) throws ReportException
    {
        // strip the prefix of the field names
        String summaryFieldName;
        String fieldname;
        if( node.getFieldReference() instanceof Field )
        {
            summaryFieldName = ( (Field)node.getFieldReference() ).getName();
            fieldname = ( (Field)node.getFieldReference() ).getRefName();
        }
        else
        {
            // A string reference carries a type prefix of one character, which is removed to get
            // the plain name; fieldname keeps the prefix for the lookup below.
            summaryFieldName = stripPrefix( (String)node.getFieldReference(), ReportContext2.getFieldType( (String)node.getFieldReference() ) );
            fieldname = (String)node.getFieldReference();
        }
        Fields fields = report.getFields();
        String summaryFieldField2 = node.getSecondFieldName();
        String groupName = node.getGroupName();
        String summaryFieldFieldName2 = stripPrefix( summaryFieldField2, ReportContext2.getFieldType( summaryFieldField2 ) );
        String summaryFieldGroupName = stripPrefix( groupName, ReportContext2.getFieldType( groupName ) );
        int summaryFieldFunctionId = node.getSummaryOperation();
        int summaryFieldFunctionN = evaluateInt( node.getNthExpression() );

        int summaryFieldVisibility = node.getVisibility();

        // The unique name is computed up front but only used if no matching summary field exists.
        String summaryFieldNameProposal = generateUniqueName( node.getSummaryOperation(), fields, fieldname, summaryFieldFieldName2, summaryFieldGroupName );
        ReportException ex = null;
        Group g = null;
        try
        {
            // A group lookup error is held back: an existing summary field may still be reused,
            // and the error is thrown only if a new one must be created.
            g = findGroup( sourceLocation, groupName, summaryFieldVisibility );
        }
        catch( ReportException e )
        {
            ex = e; // thrown later, only if a new summary field must be created
        }
        if( g != null )
        {
            // When a group is found, its printed-section mode replaces the requested visibility so
            // the existence check and node agree with the group.
            node.setVisibility( g.getSectionWillBePrinted() );
            summaryFieldVisibility = g.getSectionWillBePrinted();
        }

        // check if a summary field exist for the current creationType, group.
        SummaryField sumField = fields.sumFieldExists( node.getSummaryOperation(), summaryFieldName, summaryFieldFieldName2, summaryFieldGroupName, summaryFieldFunctionN, summaryFieldVisibility );
        if( sumField == null )
        {
            Field mainField = report.findField( true, fieldname );
            // first argument must exist.
            if( mainField != null )
            {
                Field summaryFieldField2Key = null;
                // check if we have a 2nd argument
                if( summaryFieldField2 != null )
                {
                    summaryFieldField2Key = report.findField( true, summaryFieldField2 );
                    if( summaryFieldField2Key == null )
                    {
                        // A second field that is named but cannot be found is an error even when
                        // the main field exists.
                        throw FormulaException.create( ReportErrorCode.FieldRequired, sourceLocation );
                    }
                }

                if( ex != null )
                {
                    throw ex;
                }
                sumField = fields.addSummaryField( mainField, summaryFieldFunctionId, summaryFieldNameProposal );
                sumField.setSummaryNth( summaryFieldFunctionN );
                if( summaryFieldField2Key != null )
                {
                    sumField.setField2nd( summaryFieldField2Key );
                }
                if( g != null )
                {
                    sumField.setGroup( g );
                }
                ReportHelpers.setSummaryVisible( sumField, true );
            }
            else
            {
                throw FormulaException.create( ReportErrorCode.FieldRequired, sourceLocation );
            }
        }
        // Only internal summary fields are tracked in summaryFields, each at most once.
        if( sumField.isInternalField() )
        {
            trackSummaryField( sumField );
        }
        return sumField;
    }

    private Group findGroup( SourceLocation sourceLocation, String summaryFieldGroupName, int summaryFieldVisibility ) throws ReportException
    {
        Group g;
        g = null;
        // A null group name means a summary over the whole report and yields a null group.
        if( summaryFieldGroupName != null ) // it is possible to summary without a group.
        {
            Field f = report.findField( true, summaryFieldGroupName );
            if( f == null )
            {
                throw FormulaException.create( ReportErrorCode.FieldRequired, sourceLocation );
            }
            else
            {
                g = findGroupWithType( report, f, summaryFieldVisibility );
                if( g == null )
                {
                    List<Group> groups = findGroups( report, f );
                    // With no explicit type (-1), a single group on the field is taken; several
                    // are ambiguous and need a type.
                    if( groups.size() == 1 && summaryFieldVisibility == -1 )
                    {
                        g = groups.get( 0 );
                    }
                    else if( groups.size() > 1 && summaryFieldVisibility == -1 )
                    {
                        throw FormulaException.create( ReportErrorCode.GroupTypeRequired, sourceLocation, f.getName() );
                    }
                    else
                    {
                        if( summaryFieldVisibility != -1 )
                        {
                            String sv = getTypeKeyName( summaryFieldVisibility );
                            throw FormulaException.create( ReportErrorCode.GroupRequiredWithType, sourceLocation, f.getName(), sv );
                        }
                        else
                        {
                            throw FormulaException.create( ReportErrorCode.GroupRequired, sourceLocation, f.getName() );
                        }
                    }

                }
            }
        }
        return g;
    }

    private String getTypeKeyName( int summaryFieldVisibility )
    {
        String sv = "Unknown";
        Set<Map.Entry<String, Integer>> ev = FunctionRegistry.optionValues.entrySet();
        for( Map.Entry<String, Integer> e : ev )
        {
            // Integer is unboxed for the comparison; if several keys map to the value, the first
            // found in map iteration order wins.
            if( e.getValue() == summaryFieldVisibility )
            {
                sv = e.getKey();
                break;
            }
        }
        return sv;
    }

    private void trackSummaryField( SummaryField sumField )
    {
        if( !summaryFields.contains( sumField ) )
        {
            summaryFields.add( sumField );
        }
    }

    private String stripPrefix( String value, int returnType )
    {
        String summaryFieldName;
        // A non-positive type or null value means no name can be derived, so null is returned.
        if( ( returnType < 1 ) || value == null )
        {
            // no name can be derived
            summaryFieldName = null;
        }
        else
        {
            // type 14 has no prefix
            summaryFieldName = returnType != 14 ? value.substring( 1 ) : value;
        }
        return summaryFieldName;
    }

    /**
     * Returns 0 for a missing expression, a non-number result or any evaluation failure, so
     * callers cannot tell these apart from an explicit 0.
     */
    private int evaluateInt( Expression expression )
    {
        if( expression == null )
        {
            return 0;
        }
        try
        {
            Object n = expression.eval( new FormulaEvaluator( this, report, astContext, getFormulaParser(), null, null ) );
            if( !( n instanceof Number ) )
            {
                return 0;
            }
            // Fractions are truncated: 2.9 becomes 2.
            return ( (Number)n ).intValue();
        }
        catch( Exception e1 )
        {
            // the value could not be evaluated
        }
        return 0;
    }

    private String generateUniqueName( int summaryFieldFunctionId, Fields fields, String fieldname, String summaryFieldField2Name, String summaryFieldGroupName )
    {
        String summaryFieldNameProposal;
        int proposalCounter = 0;
        // Appends " #1", " #2", ... until the name is free among type 11 names; the first try has
        // no suffix.
        do
        {
            summaryFieldNameProposal = SummaryField.generateName( fieldname, summaryFieldGroupName, summaryFieldFunctionId, summaryFieldField2Name ) + ( proposalCounter == 0 ? "" : " #" + proposalCounter );
            proposalCounter++;
        }
        while( fields.checkIfNameExists( 11, summaryFieldNameProposal ) );
        return summaryFieldNameProposal;
    }

    private Group findGroupWithType( ReportDefaults report, Field field, int base ) throws ReportException
    {
        Group g = null;
        if( field != null )
        {
            int len = report.getGroupCount();
            for( int i = 0; i < len; i++ )
            {
                Group aktualg = report.getGroup( i );
                if( aktualg != null )
                {
                    Field aktualField = aktualg.getField();
                    // Group field and printed-section mode must both match; the first matching
                    // group in group order wins.
                    if( aktualField != null && aktualField.equals( field ) && aktualg.getSectionWillBePrinted() == base )
                    {
                        g = aktualg;
                        break;
                    }
                }
            }
        }
        return g;
    }

    private List<Group> findGroups( ReportDefaults report, Field field ) throws ReportException
    {
        List<Group> result = new ArrayList<Group>();
        if( field != null )
        {
            int len = report.getGroupCount();
            for( int i = 0; i < len; i++ )
            {
                Group aktualg = report.getGroup( i );
                if( aktualg != null )
                {
                    Field aktualField = aktualg.getField();
                    if( aktualField != null && aktualField.equals( field ) )
                    {
                        result.add( aktualg );
                    }
                }
            }
        }
        return result;
    }

    /**
     * @return summary fields
     */
    public ArrayList<SummaryField> getSummaryFields()
    {
        return summaryFields;
    }

    public FormulaBase getExpressionContext()
    {
        return astContext;
    }

    @Override
    public void indexTranslationKey( Expression tree )
    {
        if( tree == null )
            return;

        // Only constant string nodes are indexed; other expression kinds are ignored.
        if( tree instanceof ConstantNode )
        {
            EvaluationContext ctx = createEvalContext();
            try
            {
                Object result = ( (ConstantNode)tree ).eval( ctx );
                if( result != null && result instanceof String )
                {
                    // The set is created on first key, so getTranslationKeys returns null until a
                    // key has been indexed.
                    if( translationKeys == null )
                        translationKeys = new HashSet<>();
                    translationKeys.add( (String)result );
                }
            }
            catch( ReportException ex )
            {
                if( BaseUtils.isWarning() )
                    BaseUtils.warning( "Could not index translation key '" + tree + "'" );
            }
        }

    }

    /**
     * @return names of all translation keys that are referenced in this formula
     */
    public Set<String> getTranslationKeys()
    {
        return translationKeys;
    }

    public final FormulaContext createFormulaEvaluation( NamedFormula formula, Object parent, Field evaluateField ) throws ReportException
    {
        final ReportDataSource dataSource;
        // Within a render session the session's data provider for this report is used instead of
        // the report's own.
        if( RenderSession.exists() )
            dataSource = RenderSession.getCurrent().getDataProvider( report );
        else
            dataSource = report.getDataProvider();
        FormulaContext ec = new DataFormulaContext( dataSource, report, evaluateField, parent );
        ec.setFormula( formula );
        ec.execute();
        return ec;
    }

    public final FormulaContext createFormulaContext( String text, boolean isGlobalAllowed, int type, int nullHandling, Object parent, Field evaluateField ) throws ReportException
    {
        FormulaEvaluator ec = new FormulaEvaluator( this, report, astContext, getFormulaParser(), parent, evaluateField );
        ec.setFormulaType( type );
        ec.setGlobalVarAllowed( isGlobalAllowed );
        ec.setFormulaText( text );
        ec.setNullBehavior( nullHandling );
        return ec;
    }

    public final Evaluation evaluateFormula( String text, boolean isGlobalAllowed, int type, int nullHandling, Object parent, Field evaluateField ) throws ReportException
    {
        FormulaContext formulaContext = createFormulaContext( text, isGlobalAllowed, type, nullHandling, parent, evaluateField );
        formulaContext.execute();
        return formulaContext;
    }

    public final Evaluation evaluateFormulaDefault( String text, boolean isGlobalAllowed, int type, Object parent, Field evaluateField ) throws ReportException
    {
        return evaluateFormula( text, isGlobalAllowed, type, 0, parent, evaluateField );
    }

    public FormulaEvaluator createContext( FunctionResolver parser, Object parent, Field evaluateField )
    {
        return new FormulaEvaluator( this, report, astContext, parser, parent, evaluateField );
    }

    /**
     * Use this method to create a expreval context that will not modify this formula context.<br>
     * If you need a formula context for a formula field use,
     *
     * @see #getEvaluationContext()
     * @return the evaluation context.
     */
    protected EvaluationContext createEvalContext()
    {
        return new FormulaEvaluator( this, report, astContext, getFormulaParser(), null, null );
    }

    /**
     * Will return the formula evaluators default context. The context is created on first use.
     *
     * @see #evaluateFormulaDefault(String, boolean, int, Object, Field)
     * @return The evaluation context that is the current evaluation context.
     */
    @Override
    public synchronized EvaluationContext getEvaluationContext()
    {
        // Synchronized so concurrent first calls create only one shared default context.
        if( defaultContext == null )
        {
            defaultContext = new FormulaEvaluator( this, report, astContext, getFormulaParser(), null, null );
        }
        return defaultContext;
    }

    /**
     * Will return the formula debugger or {@code null} if no debug is enabled.
     *
     * @return the formula debugger
     */
    public FormulaDebugger createDebugger()
    {
        Engine rep = report == null ? null : report.getEngine();
        if( rep != null )
        {
            Properties metaProperties = rep.getMetaProperties();
            Properties main;
            try
            {
                // For a sub engine the debug callback is looked up first in the parent's
                // properties; if the parent cannot be read, the engine's own properties are used.
                main = rep.isSubEngine() ? rep.getParent().getMetaProperties() : metaProperties;
            }
            catch( ReportException ex )
            {
                main = metaProperties;
            }
            ReferencesTable referencesProvider = (ReferencesTable)metaProperties.get( "ReferencesTable" );
            BreakPointProvider breakPointProvider = (BreakPointProvider)metaProperties.get( "BreakPointProvider" );
            DebugExecutionCallback stackProvider = (DebugExecutionCallback)main.get( "DebugExecutionCallback" );
            if( stackProvider == null )
            {
                stackProvider = (DebugExecutionCallback)metaProperties.get( "DebugExecutionCallback" );
            }
            // A debugger is only created when all three providers exist and breakpoints are
            // enabled; otherwise null means no debugging.
            if( referencesProvider != null && breakPointProvider != null && breakPointProvider.isEnabled() && stackProvider != null )
            {
                DebugConfiguration.ExceptionOption exceptionOption = DebugConfiguration.ExceptionOption.RUN;
                return new FormulaDebugger( report.getEngine(), referencesProvider, breakPointProvider, stackProvider, exceptionOption );
            }
        }
        return null;

    }

    @Override
    public final SyntaxParser getParser( boolean strict )
    {
        // Strict and lenient parsers are cached separately and created on first use; these fields
        // are transient and are rebuilt after deserialization.
        if( strict )
        {
            if( parserWithAll == null )
            {
                parserWithAll = SyntaxParser.forDialect( 1002 );
            }
            return parserWithAll;
        }
        else
        {
            if( parserPlain == null )
            {
                parserPlain = SyntaxParser.forDialect( 1001 );
            }
            return parserPlain;
        }
    }

    @Override
    public Currency getCurrency()
    {
        return report.getCurrency();
    }

    @Override
    public Locale getPrimaryLocale()
    {
        return report.primaryLocale;
    }

    @Override
    public Locale getSecondaryLocale()
    {
        return report.secondaryLocale;
    }

    @Override
    public DefaultUserFunction getUserFunction( String name )
    {
        return (DefaultUserFunction)report.getFields().getFunction( name );
    }

    @Override
    public void validateName( String name )
    {
        // Without a throw here, execution continues into tokenizing with null or empty input.
        if( name == null || name.length() == 0 )
            FieldExceptions.invalidArgument( "null", "name", null );

        try
        { // must parse as moniker in lenient and strict mode
            List<ParseContext2> elements = Lexer.forDialect( 1001 ).tokenize( name );
            if( elements.size() != 2 || elements.get( 0 ).getType() != 301 )
                throw FieldExceptions.invalidArgument( name, "name", null );

            elements = Lexer.forDialect( 1002 ).tokenize( name );
            if( elements.size() != 2 || elements.get( 0 ).getType() != 301 )
                throw FieldExceptions.invalidArgument( name, "name", null );
        }
        catch( ParseErrors ex )
        {
            throw FieldExceptions.invalidArgument( name, "name", null );
        }

        // must not be a known function
        if( getFormulaParser().findFunction( name ) != null )
            throw FieldExceptions.invalidArgument( name, "name", null );
        // must not be a registered function
        if( FunctionRegistry.getId( name ) >= 0 )
            throw FieldExceptions.invalidArgument( name, "name", null );

    }

    /**
     * Will return the parser that has the expression handlers this evaluator handlers. For performance reasons the
     * parser is lazy initialized.
     *
     * @return {@link FunctionResolver}
     */
    public FunctionResolver getFormulaParser()
    {
        // The resolver is transient and lazily recreated after deserialization.
        if( parserContext == null )
            parserContext = new FunctionResolver( this );
        return parserContext;
    }

    /**
     * Define or may set null to reset which function library is used by the formula parser.<br/>
     * This function will resolve the java references of all formulas again if the library changed.
     *
     * @param functionLibrary the library to be used for references to java code
     */
    public void setFunctionLibrary( FunctionIndex functionLibrary )
    {
        FunctionIndex old = this.functionLibrary;
        this.functionLibrary = functionLibrary != null ? functionLibrary : getDefaultExpander();
        // The report receives the argument as given, possibly null, not the default substituted
        // above.
        report.setFunctionLibrary( functionLibrary );

        // References are recomputed only when the library instance actually changed and an engine
        // exists.
        if( old != this.functionLibrary && report.getEngine() != null )
        {
            // library has changed - so the references of all formulas must be set again
            FormulaCollector gmp = new FormulaCollector( report.getEngine() );
            gmp.getFormulaFields().forEach( g -> g.setReferences() );
        }
    }

    /**
     * Return the access to the java code libraries that are used by the parser if this class contains java code.
     *
     * @return the index to resolve java references
     */
    @Override
    public FunctionIndex getFunctionLibrary()
    {
        return functionLibrary;
    }

    @Override
    public DebugSentinel getDebugHandler()
    {
        return createDebugger();
    }

    @Override
    public Evaluation createEvaluator( NamedFormula formula, Object parentData, Field evaluateField ) throws ReportException
    {
        return createFormulaEvaluation( formula, parentData, evaluateField );
    }

}
