package com.inet.report.formula;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.error.ErrorCode;
import com.inet.report.AbstractReportEngine;
import com.inet.report.ArgumentErrors;
import com.inet.report.BaseUtils;
import com.inet.report.DataProvider;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.FormulaRun;
import com.inet.report.Group;
import com.inet.report.GroupContainer;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReferencedObject;
import com.inet.report.ReportComponent;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.SummaryField;
import com.inet.report.SummaryFieldUtils;
import com.inet.report.formula.ast.ArgumentList;
import com.inet.report.formula.ast.AstFactory;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.ast.DelegatingNode;
import com.inet.report.formula.ast.LocalVariable;
import com.inet.report.formula.ast.SummaryNode;
import com.inet.report.formula.ast.TimeDependentNode;
import com.inet.report.formula.debug.BreakPointProvider;
import com.inet.report.formula.debug.DebugExecutionCallback;
import com.inet.report.formula.debug.DebugPointControl;
import com.inet.report.formula.debug.DebugReferences;
import com.inet.report.formula.debug.DefaultDebugger;
import com.inet.report.formula.debug.IFormulaDebugger;
import com.inet.report.formula.debug.PropertyKeyGenerator;
import com.inet.report.formula.highlighter.Descriptor;
import com.inet.report.formula.highlighter.Highlighter;
import com.inet.report.formula.javafunctions.ConfigBasedMethodProvider;
import com.inet.report.formula.javafunctions.MethodProvider;
import com.inet.report.formula.parser.FormulaParser;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.Parser;
import com.inet.report.formula.parser.ParserFactory;
import com.inet.report.formula.parser.SignaturesAndMapping;
import com.inet.report.formula.parser.Token;
import com.inet.report.formula.userfunctions.UserFunction2;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.renderer.base.RenderSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Takes care of assigning references to formulas, parsing them, tracing them,
 * and executing them.
 */
public class FormulaEvaluator
    implements FormulaHost, Serializable
{
    private final AbstractReportEngine<?> report;

    private final AstFactory astFactory;

    private transient Parser parserFlagSet;

    private transient Parser parserFlagClear;

    /**
     * The internal summary fields created by formulas.
     */
    private final ArrayList<SummaryField> summaryFields;

    /**
     * The references of local, global and section variables.
     */
    private final ReferenceStore referenceStore;

    /**
     * A set of all translatable keys used in formulas.
     */
    private Set<String> translationKeys;

    private EvalContext cachedContext;

    private transient FormulaParser formulaParser;

    private MethodProvider methodProvider;

    /**
     * The context elements that are used to search for method references
     */
    public static final Set<Class<?>> contextClasses = new HashSet<Class<?>>()
    {
        {
            add( Engine.class );
            try
            {
                add( HttpSession.class );
                add( HttpServletRequest.class );
            }
            catch( Throwable t )
            {
                // no server environment, do nothing
            }
        }
    };

    /**
     * The method provider comes from configuration and is shared per JVM; contextClasses are
     * passed so that methods can take these context objects.
     */
    private static final ConfigValue<ConfigBasedMethodProvider> expanderConfig =
        new ConfigValue<ConfigBasedMethodProvider>( ConfigKey.FORMULA_EXPANDER_CLASS )
        {

            protected ConfigBasedMethodProvider createMethodProvider( @Nonnull String value ) throws IllegalArgumentException
            {
                return new ConfigBasedMethodProvider( value, contextClasses );
            }

            @Override
            protected ConfigBasedMethodProvider convert( @Nonnull String value ) throws IllegalArgumentException
            {
                return createMethodProvider( value );
            }
        };

    /**
     * Creates a formula evaluator for a report.
     *
     * @param report The report this evaluator is responsible for
     * @param referenceStore the reference store of this evaluator
     */
    public FormulaEvaluator( AbstractReportEngine<?> report, ReferenceStore referenceStore )
    {
        this.report = report;
        summaryFields = new ArrayList<SummaryField>();
        this.referenceStore = referenceStore;
        astFactory = new AstFactory( this );
        methodProvider = createDefaultMethodProvider();
    }

    /**
     * Creates the default configured {@link MethodProvider}.
     *
     * @return the default {@link MethodProvider} for this JVM instance.
     */
    public static ConfigBasedMethodProvider createDefaultMethodProvider()
    {
        return expanderConfig.get();
    }

    /**
     * Returns the evaluate time of a node or of the first time dependent argument.
     *
     * @param node the node to check
     * @return the evaluate time to use, or -1 if there is none.
     */
    public static int getEvaluateTime2( Evaluable node )
    {
        if( node == null )
        {
            return -1;
        }
        // Only one level of delegation is unwrapped; a delegate that itself delegates is not
        // followed further.
        if( node instanceof DelegatingNode )
        {
            node = ((DelegatingNode)node).getDelegate();
        }

        if( node instanceof TimeDependentNode )
        {
            try
            {
                // The evaluate time is queried without a context; any failure means no time is
                // known, so -1 is returned.
                return node.getEvaluateTime( null );
            }
            catch( ReportException ex )
            {
                return -1;
            }
        }
        // Only the first time dependent argument decides the result; later arguments are ignored
        // even if the first one fails.
        if( node instanceof ArgumentList )
        {
            ArgumentList arguments = (ArgumentList)node;
            for( int i = 0; i < arguments.size(); i++ )
            {
                if( arguments.getArguments()[i] instanceof TimeDependentNode )
                {
                    try
                    {
                        return arguments.getArguments()[i].getEvaluateTime( null );
                    }
                    catch( ReportException ex )
                    {
                        return -1;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Removes all references to a formula.
     *
     * @param field The formula field to remove all references from
     */
    @Override
    public void removeFieldReferences( FormulaField field )
    {
        // The formula is removed from the variables of all three scopes; a store may lack any
        // scope, so each one is checked for null.
        VariableReferences localReferences = referenceStore.getLocalReferences();
        VariableReferences globalReferences = referenceStore.getGlobalReferences();
        VariableReferences referencesOnSection = referenceStore.getSectionReferences();
        if( localReferences != null )
        {
            Iterator<LocalVariable> localIt = localReferences.values().iterator();
            while( localIt.hasNext() )
            {
                LocalVariable localVar = localIt.next();
                localVar.getFormulaFields().remove( field );
            }
        }
        if( globalReferences != null )
        {
            Iterator<LocalVariable> localIt = globalReferences.values().iterator();
            while( localIt.hasNext() )
            {
                LocalVariable localVar = localIt.next();
                localVar.getFormulaFields().remove( field );
            }
        }
        if( referencesOnSection != null )
        {
            Iterator<LocalVariable> localIt = referencesOnSection.values().iterator();
            while( localIt.hasNext() )
            {
                LocalVariable localVar = localIt.next();
                localVar.getFormulaFields().remove( field );
            }
        }
    }

    /**
     * Evaluates the given formula with the default formula type and returns its value.
     *
     * @param str the formula to evaluate
     * @param useLocalVariables whether the evaluation affects every record
     * @param schemaField the context field
     * @param currentObject the object the thisObject variable will contain
     * @return the value of the formula
     * @throws ReportException If the formula could not be evaluated
     */
    public Object evaluateVariable( String str, boolean useLocalVariables, Field schemaField, Object currentObject )
        throws ReportException
    {
        // Uses formula type 0 and the default null behavior 0 and returns only the resulting
        // value.
        return evaluateFormulaDefault( str, useLocalVariables, 0, currentObject, schemaField )
            .getValue();
    }

    /**
     * Returns the name of an time constant.
     *
     * @param evaluateTime Is 0 (before reading records), 1(during reading records) or 2 (printing records).
     * @return The name of an time constant.
     */
    public static String evaluateTimeName( int evaluateTime )
    {
        switch( evaluateTime )
        {
            case 0:
                return "before reading records";
            case 1:
                return "while reading records";
            case 2:
                return "while printing records";
        }
        return "unknown evaluate time " + evaluateTime;
    }

    /**
     * Returns a string describing a value type.
     *
     * @param valueType value type
     * @return a String
     */
    public static String getValueTypeString( int valueType )
    {
        // -1 marks an unknown type; it is tested first because all of its bits are set and it
        // would match every mask below.
        if( valueType == -1 )
        {
            return "UNKNOWN TYPE";
        }
        String string = "";
        // Bits 0xc7f hold the base type and the 0x80 and 0x100 bits add range or array
        // suffixes. For example, 0x106 gives "NumberArray". Field types return early, so they
        // never get a suffix.
        switch( valueType & 0xc7f )
        {
            // Base type 0 with collection bits describes a bare array or range with no element
            // type.
            case 0:
                if( isRangeArray( valueType ) )
                {
                    return "RangeArray";
                }
                if( isArray( valueType ) )
                {
                    return "Array";
                }
                if( isRange( valueType ) )
                {
                    return "Range";
                }
                return "No return value";
            case 6:
                string += "Number";
                break;
            case 7:
                string += "Currency";
                break;
            case 8:
                string += "Boolean";
                break;
            case 9:
                string += "Date";
                break;
            case 10:
                string += "Time";
                break;
            case 11:
                string += "String";
                break;
            case 14:
                string += "Binary";
                break;
            case 15:
                string += "Datetime";
                break;
            case 20:
                return "Field";
            case 26:
                return "Number Field";
            case 27:
                return "Currency Field";
            case 28:
                return "Boolean Field";
            case 29:
                return "Date Field";
            case 30:
                return "Time Field";
            case 31:
                return "String Field";
            case 35:
                return "Datetime Field";
            case 1024:
                string += "Object";
                break;
            case 1044:
                return "Object Field";
            case 2048:
                string += "Null";
                break;
            default:
                break;
        }
        if( isRangeArray( valueType ) )
        {
            string += "RangeArray";
        }
        else if( isArray( valueType ) )
        {
            string += "Array";
        }
        else if( isRange( valueType ) )
        {
            string += "Range";
        }
        return string;
    }

    /**
     * Returns whether the given type is an Array.
     *
     * @param type The type to be tested.
     * @return Whether the given type is an array.
     */
    public static final boolean isArray( int type )
    {
        // -1 has every bit set, so without this guard it would count as an array.
        if( type == -1 )
        {
            return false;
        }
        return (type & 0x100) > 0;
    }

    /**
     * Returns whether the given type is a Range.
     *
     * @param type The type to be tested.
     * @return Whether the given type is a range.
     */
    public static final boolean isRange( int type )
    {
        if( type == -1 )
        {
            return false;
        }
        return (type & 0x80) > 0;
    }

    /**
     * Returns whether the given type is a range array.
     *
     * @param type The type to be tested.
     * @return Whether the given type is a range array.
     */
    public static final boolean isRangeArray( int type )
    {
        if( type == -1 )
        {
            return false;
        }
        // Both the array bit (0x100) and the range bit (0x80) must be set; 0x180 equals 384. For
        // example, 0x186 is a range array of Number, while 0x106 is only an array.
        return (type & 0x180) == 384;
    }

    /**
     * Adds all references to formulas from a referenceUpdate structure.
     *
     * @param referenceUpdate reference updates
     */
    public void addReferences( ReferenceUpdate referenceUpdate )
    {
        referenceStore.getLocalReferences().addReferences( referenceUpdate.localVariables );
        referenceStore.getGlobalReferences().addReferences( referenceUpdate.globalVariables );
    }

    /**
     * Removes all references to formulas from a referenceUpdate structure.
     *
     * @param referenceUpdate reference updates
     */
    public void removeReferences( ReferenceUpdate referenceUpdate )
    {
        referenceStore.getLocalReferences().removeReferences( referenceUpdate.localVariables );
        referenceStore.getGlobalReferences().removeReferences( referenceUpdate.globalVariables );
    }

    /**
     * Adds a new evaluation context to the local references with the evaluate time "while reading records".
     *
     * @throws ReportException if the context could not be added
     */
    public void addPendingFormula()
        throws ReportException
    {
        // Evaluate time 1 means "while reading records", matching evaluateTimeName.
        referenceStore.getLocalReferences().addEvaluation( new FormulaEvalContext( this, report, astFactory,
                                                                                   getFormulaParser(), null, null ), 1 );
    }

    /**
     * Returns an array of all formula fields referenced with a local or shared variable.
     *
     * @param varName The name of a local or shared variable
     * @return An array of all the formula field references.
     */
    public FormulaField[] getVariableReferences( String varName )
    {
        ArrayList<FormulaField> retVal = new ArrayList<FormulaField>();
        LocalVariable var;
        var = (LocalVariable)referenceStore.getLocalReferences().get( varName );
        if( var != null )
        {
            retVal.addAll( var.getFormulaFields() );
        }
        var = (LocalVariable)referenceStore.getGlobalReferences().get( varName );
        if( var != null )
        {
            FormulaField ff;
            for( Object element : var.getFormulaFields() )
            {
                ff = (FormulaField)element;
                // Global variable references count only while the formula field is still the one
                // registered under its name, which drops stale copies.
                if( report.getFields().getFormulaField( ff.getName() ) == ff )
                {
                    retVal.add( ff );
                }
            }
        }
        var = (LocalVariable)referenceStore.getSectionReferences().get( varName );
        if( var != null )
        {
            retVal.addAll( var.getFormulaFields() );
        }
        ArrayList<Section> sections = null;
        // Walks backwards so that removing an entry does not shift the indexes still to be
        // visited.
        for( int i = retVal.size() - 1; i >= 0; i-- )
        {
            FormulaField ff = retVal.get( i );
            // A field not registered as a formula field is taken to be a property formula. It is
            // kept only while its owning section, or the element that owns it, is still part of
            // the report.
            if( report.getFields().getFormulaField( ff.getName() ) == null )
            {
                if( sections == null )
                {
                    // The section list is fetched lazily, only once, and only when at least one
                    // property formula has to be checked.
                    sections = report.getAllSections();
                }
                ReportComponent component = ff.getElementOfPropertyFormula();
                if( sections.indexOf( component ) < 0 )
                {
                    if( !(component instanceof Element) || !containsElement( sections, (Element)ff
                        .getElementOfPropertyFormula() ) )
                    {
                        retVal.remove( i );
                    }
                }
            }
        }
        return retVal.toArray( new FormulaField[retVal.size()] );
    }

    private boolean containsElement( ArrayList<Section> sections, Element element )
    {
        for( Section s : sections )
        {
            Element[] elements = s.getElements();
            for( Element element2 : elements )
            {
                if( element.equals( element2 ) )
                {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * The get-Method
     *
     * @return The references
     */
    @Override
    public ReferenceStore getReferenceStore()
    {
        return referenceStore;
    }

    /**
     * @see FormulaHost#createSummaryField(SummaryNode, SourcePosition)
     */
    @Override
    public SummaryField createSummaryField( SummaryNode node, SourcePosition position ) throws ReportException
    {
        String summarizedDBField;
        String summarizedUIFieldName;
        if( node.getSummarizedField() instanceof Field )
        {
            summarizedDBField = ((Field)node.getSummarizedField()).getName();
            summarizedUIFieldName = ((Field)node.getSummarizedField()).getRefName();
        }
        else
        {
            summarizedDBField =
                stripPrefix( (String)node.getSummarizedField(),
                             AbstractReportEngine.getFieldTypeForPrefix( (String)node.getSummarizedField() ) );
            summarizedUIFieldName = (String)node.getSummarizedField();
        }
        Fields fields = report.getFields();
        String summaryLocationDBField = node.getSecondFieldName();
        String summarizedInGroup = node.getGroup();
        String locationFieldName =
            stripPrefix( summaryLocationDBField, AbstractReportEngine.getFieldTypeForPrefix( summaryLocationDBField ) );
        String groupFieldName =
            stripPrefix( summarizedInGroup, AbstractReportEngine.getFieldTypeForPrefix( summarizedInGroup ) );
        int summaryType = node.getSummaryType();
        int summaryNth = evalToInt( node.getNth() );
        int summarizedInSectionType = node.getSectionType();

        String name = generateUniqueName( node.getSummaryType(), fields, summarizedUIFieldName, locationFieldName, groupFieldName );

        SummaryField retVal = null;
        Group summarizedInGroupObject = null;
        ReportException searchedException = null;
        try
        {
            summarizedInGroupObject = findGroup( position, summarizedInGroup, summarizedInSectionType );
        }
        catch( ReportException ex )
        {
            searchedException = ex;
        }
        // A group that was found decides the section type, so the lookup for an existing field and
        // the stored node both use the section where the group is really printed.
        if( summarizedInGroupObject != null )
        {
            node.setSectionType( summarizedInGroupObject.getSectionWillBePrinted() );
            summarizedInSectionType = summarizedInGroupObject.getSectionWillBePrinted();
        }
        retVal =
            fields.sumFieldExists( node.getSummaryType(), summarizedDBField, locationFieldName, groupFieldName,
                                   summaryNth, summarizedInSectionType );

        // A new summary field is created only when no matching field exists. Missing fields are
        // reported before a deferred group error.
        if( retVal == null )
        {
            Field summarizedField = report.findField( true, summarizedUIFieldName );
            if( summarizedField == null )
            {
                throw FormulaException.create( ReportErrorCode.FieldRequired, position );
            }
            Field fieldToSummarize2nd = null;
            if( summaryLocationDBField != null )
            {
                fieldToSummarize2nd = report.findField( true, summaryLocationDBField );
                if( fieldToSummarize2nd == null )
                {
                    throw FormulaException.create( ReportErrorCode.FieldRequired, position );
                }
            }
            if( searchedException != null )
            {
                throw searchedException;
            }
            retVal = fields.addSummaryField( summarizedField, summaryType, name );
            retVal.setSummaryNth( summaryNth );
            if( fieldToSummarize2nd != null )
            {
                retVal.setField2nd( fieldToSummarize2nd );
            }
            if( summarizedInGroupObject != null )
            {
                retVal.setGroup( summarizedInGroupObject );
            }
            SummaryFieldUtils.initSummaryField( retVal, true );
        }
        // Only internal summary fields created for formulas are recorded; fields defined by the
        // user are returned without being tracked.
        if( retVal.isInternalField() )
        {
            trackSummaryField( retVal );
        }
        return retVal;
    }

    private Group findGroup( SourcePosition position, String groupName, int summarizedInSectionType )
        throws ReportException
    {
        Group summarizedInGroupObject = null;
        if( groupName != null )
        {
            Field groupField = report.findField( true, groupName );
            if( groupField == null )
            {
                throw FormulaException.create( ReportErrorCode.FieldRequired, position );
            }
            summarizedInGroupObject = findGroupBySection( report, groupField, summarizedInSectionType );
            if( summarizedInGroupObject == null )
            {
                List<Group> groupsFound = getGroupsForField( report, groupField );
                // Without a section type a group is chosen only if it is unique for the field;
                // several candidates need an explicit group type, and a given type that matched
                // nothing is an error.
                if( groupsFound.size() == 1 && summarizedInSectionType == -1 )
                {
                    summarizedInGroupObject = groupsFound.get( 0 );
                }
                else if( groupsFound.size() > 1 && summarizedInSectionType == -1 )
                {
                    throw FormulaException.create( ReportErrorCode.GroupTypeRequired, position, groupField.getName() );
                }
                else if( summarizedInSectionType != -1 )
                {
                    String name = getGroupConditionName( summarizedInSectionType );
                    throw FormulaException.create( ReportErrorCode.GroupRequiredWithType, position, groupField
                        .getName(), name );
                }
                else
                {
                    throw FormulaException.create( ReportErrorCode.GroupRequired, position, groupField.getName() );
                }
            }
        }
        return summarizedInGroupObject;
    }

    /**
     * Returns the string corresponding to an internal group condition id.
     *
     * @param summarizedInSectionType a number defining the group condition
     * @return String the group condition
     */
    private String getGroupConditionName( int summarizedInSectionType )
    {
        // Reverse lookup by value in the condition mapping; the first matching key wins, and
        // "Unknown" is returned when no key matches.
        for( Iterator iterator = SignaturesAndMapping.GROUP_CONDITION.entrySet().iterator(); iterator.hasNext(); )
        {
            Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>)iterator.next();
            if( entry.getValue().intValue() == summarizedInSectionType )
            {
                return entry.getKey();
            }
        }
        return "Unknown";
    }

    /**
     * Adds a summary field to the tracked list for later use.
     *
     * @param retVal the summary field to track
     */
    private void trackSummaryField( SummaryField retVal )
    {
        // The list is kept free of duplicates by a linear check, because the same summary field
        // can be requested by several formulas.
        if( summaryFields.contains( retVal ) == false )
        {
            summaryFields.add( retVal );
        }
    }

    private String stripPrefix( String str, int prefixType )
    {
        // A null name, or a prefix type below 1, yields null instead of a stripped name.
        if( prefixType < 1 || str == null )
        {
            return null;
        }
        // type 14 names have no prefix character
        if( prefixType != 14 )
        {
            return str.substring( 1 );
        }
        return str;
    }

    /**
     * Evaluates an AST tree into a number.
     *
     * @param node The AST to be evaluated
     * @return The number result or zero if the evaluation was not possible
     */
    private int evalToInt( Evaluable node )
    {
        if( node == null )
        {
            return 0;
        }
        Object resultVal;
        try
        {
            // The nth parameter is evaluated in a fresh context. Non-numeric results and any
            // failure fall back to 0, and fractions are truncated by intValue.
            resultVal = node.eval( new FormulaEvalContext( this, report, astFactory, getFormulaParser(), null, null ) );
            if( resultVal instanceof Number == false )
            {
                return 0;
            }
            return ((Number)resultVal).intValue();

        }
        catch( Exception e )
        {
            return 0;
        }
    }

    private String generateUniqueName(
        int summaryType,
        Fields fields,
        String summarizedUIFieldName,
        String summaryLocationDBField,
        String summarizedInGroup )
    {
        String name;
        int number = 0;
        // The first try uses the bare generated name; after that a counter is appended, for
        // example "Sum of X #1", then "#2", until the name is unused in namespace 11.
        do
        {
            name =
                SummaryField.generateName( summarizedUIFieldName, summarizedInGroup, summaryType, summaryLocationDBField );
            if( number != 0 )
            {
                name += " #" + number;
            }
            number++;
        }
        while( fields.checkIfNameExists( 11, name ) );
        return name;
    }

    /**
     * Filters the given field to find the group that summarizes the field and is printed exactly in the given section.
     *
     * @param groups the groups to search.
     * @param f the field to find the group for.
     * @param sectionType the section to check
     * @return The group that summarizes the field and is printed exactly in the given section
     * @throws ReportException if something went wrong.
     */
    private Group findGroupBySection( GroupContainer groups, Field f, int sectionType )
        throws ReportException
    {
        if( f == null )
        {
            return null;
        }

        for( int n = 0; n < groups.getGroupCount(); n++ )
        {
            Group group = groups.getGroup( n );
            if( group == null )
            {
                continue;
            }
            if( group.getField() != null )
            {
                if( group.getField().equals( f ) )
                {
                    // The group must both use the field and be printed in exactly the requested
                    // section; the first such group in container order is returned.
                    if( group.getSectionWillBePrinted() == sectionType )
                    {
                        return group;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns all groups with that field.
     *
     * @param groups the groups to search
     * @param f field to check
     * @return all groups with that field
     * @throws ReportException if something went wrong
     */
    private List<Group> getGroupsForField( GroupContainer groups, Field f )
        throws ReportException
    {
        List<Group> result = new ArrayList<Group>();
        if( f == null )
        {
            return result;
        }
        for( int n = 0; n < groups.getGroupCount(); n++ )
        {
            Group group = groups.getGroup( n );
            if( group == null )
            {
                continue;
            }
            if( group.getField() != null )
            {
                if( group.getField().equals( f ) )
                {
                    result.add( group );
                }
            }
        }
        return result;
    }

    /**
     * The get-Method
     *
     * @return The summaryFields
     */
    public ArrayList<SummaryField> getSummaryFields()
    {
        return summaryFields;
    }

    /**
     * The get-Method
     *
     * @return The astFactory
     */
    public NodeFactory getAstFactory()
    {
        return astFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void indexTranslationKey( Evaluable node )
    {
        // Only string constants become translation keys. The set is created on the first key, so
        // the getter returns null until a key has been indexed.
        if( node != null && node instanceof Constant )
        {
            try
            {
                Object value = ((Constant)node).eval( createNewContext() );
                if( value != null && value instanceof String )
                {
                    if( translationKeys == null )
                    {
                        translationKeys = new HashSet<String>();
                    }
                    translationKeys.add( (String)value );
                }
            }
            catch( ReportException ex )
            {
                // A constant that fails to evaluate is skipped, with only a warning, so indexing
                // never stops parsing.
                if( BaseUtils.isWarning() )
                {
                    BaseUtils.warning( "Could not index translation key '" + node + "'" );
                }
            }
        }
    }

    /**
     * The get-Method
     *
     * @return The translation keys
     */
    public Set<String> getTranslationKeys()
    {
        return translationKeys;
    }

    /**
     * Evaluates the given formula data.
     *
     * @param formula A formula to be evaluated
     * @param thisObject The thisObject the thisObject variable will contain
     * @param contextField the context field
     * @return The generated evaluator to retrieve the result of the evaluation
     * @throws ReportException If the formula could not be evaluated
     */
    public final Evaluation createFormulaRun( IFormulaData formula, Object thisObject, Field contextField )
        throws ReportException
    {
        DataProvider dataProvider;
        // While rendering, the data provider of the current render session is used, so a run sees
        // that session's data instead of the engine's own.
        if( RenderSession.exists() )
        {
            dataProvider = RenderSession.getCurrent().getDataProvider( report );
        }
        else
        {
            dataProvider = report.getDataEngine();
        }
        Evaluation evaluator = new FormulaRun( dataProvider, report, contextField, thisObject );
        evaluator.setFormulaData( formula );
        // The run performs its first evaluation step before it is returned; the caller receives an
        // already evaluated run.
        evaluator.evaluateStep();
        return evaluator;
    }

    /**
     * Creates an evaluator for the given formula without evaluating it.
     *
     * @param formula A formula to be evaluated
     * @param affectsEveryRecord whether the formula affects every record
     * @param formulaType A formula type
     * @param nullBehavior The null behavior
     * @param thisObject The thisObject the thisObject variable will contain
     * @param contextField the context field
     * @return The generated evaluator to retrieve the result of the evaluation
     * @throws ReportException If the formula could not be evaluated
     */
    public final Evaluation createEvaluator( String formula, boolean affectsEveryRecord,
                                             int formulaType, int nullBehavior, Object thisObject,
                                             Field contextField )
        throws ReportException
    {

        FormulaEvalContext evaluator =
            new FormulaEvalContext( this, report, astFactory, getFormulaParser(), thisObject, contextField );
        evaluator.setFormulaType( formulaType );
        evaluator.setAffectsEveryRecord( affectsEveryRecord );
        evaluator.setFormula( formula );
        evaluator.setNullBehavior( nullBehavior );
        return evaluator;
    }

    /**
     * Executes the evaluation of the given formula.
     *
     * @param formula A formula to be evaluated
     * @param affectsEveryRecord whether the formula affects every record
     * @param formulaType A formula type
     * @param nullBehavior The null behavior
     * @param thisObject The thisObject the thisObject variable will contain
     * @param contextField the context field
     * @return The generated evaluated evaluator to retrieve the result
     * @throws ReportException If the formula could not be evaluated
     */
    public final FormulaElement evaluateFormula( String formula, boolean affectsEveryRecord,
                                                 int formulaType, int nullBehavior, Object thisObject,
                                                 Field contextField )
        throws ReportException
    {
        Evaluation evaluator =
            createEvaluator( formula, affectsEveryRecord, formulaType, nullBehavior, thisObject, contextField );
        evaluator.evaluateStep();
        return evaluator;
    }

    public final FormulaElement evaluateFormulaDefault( String formula, boolean affectsEveryRecord,
                                                        int formulaType, Object thisObject,
                                                        Field contextField )
        throws ReportException
    {
        return evaluateFormula( formula, affectsEveryRecord, formulaType, 0, thisObject,
                                contextField );
    }

    /**
     * Creates an evaluation context with a shared parser
     *
     * @param parser the parser to use
     * @param thisObject the thisObject to use
     * @param contextField the context field
     * @return the new context
     */
    public FormulaEvalContext createContext(
        FormulaParser parser, Object thisObject, Field contextField )
    {
        return new FormulaEvalContext( this, report, astFactory, parser, thisObject, contextField );
    }

    /**
     * Method can be overridden.
     *
     * @return a new evaluator
     */
    protected EvalContext createNewContext()
    {
        return new FormulaEvalContext( this, report, astFactory, getFormulaParser(), null, null );
    }

    /**
     * Returns an context that is used to evaluate constants
     *
     * @return the context
     */
    @Override
    public synchronized EvalContext getContext()
    {
        // The constant context is built lazily and shared; the method is synchronized so
        // concurrent callers get the same instance.
        if( cachedContext == null )
        {
            cachedContext = new FormulaEvalContext( this, report, astFactory, getFormulaParser(), null, null );
        }
        return cachedContext;
    }

    /**
     * If a debugger for this formula evaluator is accessible it will be returned
     * here. This method always returns a new instance.
     *
     * @return the debugger instance or null if no debugger is available.
     */
    public DefaultDebugger createDebugger()
    {
        if( report == null || report.getEngine() == null )
        {
            return null;
        }
        Engine engine = report.getEngine();
        Properties metaProperties = engine.getMetaProperties();
        Properties mainMetaProperties = metaProperties;
        try
        {
            // In a subreport the callback is taken from the parent engine's properties first,
            // falling back to this engine's own. If the parent cannot be read, this engine's
            // properties are used.
            if( engine.isSubEngine() )
            {
                mainMetaProperties = engine.getParent().getMetaProperties();
            }
        }
        catch( ReportException e1 )
        {
            // keep the meta properties of this engine
        }
        DebugReferences refTable = (DebugReferences)metaProperties.get( "ReferencesTable" );
        BreakPointProvider bpProvider = (BreakPointProvider)metaProperties.get( "BreakPointProvider" );
        DebugExecutionCallback callback =
            (DebugExecutionCallback)mainMetaProperties.get( "DebugExecutionCallback" );
        if( callback == null )
        {
            callback = (DebugExecutionCallback)metaProperties.get( "DebugExecutionCallback" );
        }
        // A debugger exists only when the reference table, an active breakpoint provider and a
        // callback are all present; otherwise formulas run without debugging.
        if( refTable == null || bpProvider == null || !bpProvider.isActive() || callback == null )
        {
            return null;
        }
        else
        {
            // Each new debugger starts in run mode rather than stepping.
            DebugPointControl.StepType stepType = DebugPointControl.StepType.RUN;
            DefaultDebugger debugger = new DefaultDebugger( report.getEngine(), refTable, bpProvider, callback, stepType );
            return debugger;
        }
    }

    /**
     * Returns an parser that is used to convert formulas into AST.
     *
     * @param shouldUseLocalVar selects which of the two cached parsers is returned
     * @return the parser
     */
    @Override
    public final Parser getParser( boolean shouldUseLocalVar )
    {
        // The two parsers are created lazily and are transient, so they are rebuilt after
        // deserialization; they are not synchronized.
        if( shouldUseLocalVar )
        {
            if( parserFlagSet == null )
            {
                // Parser mode 1002 serves callers that use local variables and mode 1001 the rest;
                // these are the same two modes validateName checks.
                parserFlagSet = Parser.create( 1002 );
            }
            return parserFlagSet;
        }
        else
        {
            if( parserFlagClear == null )
            {
                parserFlagClear = Parser.create( 1001 );
            }
            return parserFlagClear;
        }
    }

    /**
     * @see com.inet.report.formula.FormulaHost#getCurrency()
     */
    @Override
    public Currency getCurrency()
    {
        return report.getCurrency();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Locale getLocale()
    {
        return report.locale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Locale getFallbackLocale()
    {
        return report.fallbackLocale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserFunction2 getUserFunction( String name )
    {
        return (UserFunction2)report.getFields().getFunction( name );
    }

    /**
     * Checks if the given name is acceptable for a formula name. Throws Exception if not.
     *
     * @param name the name to check
     */
    @Override
    public void validateName( String name )
    {
        // For a null or empty name the created error is not thrown here; execution goes on to the
        // tokenizer checks below.
        if( name == null || name.length() == 0 )
        {
            ArgumentErrors.create( (Object)"null", "name", (ErrorCode)null );
        }
        try
        {
            List<Token> tokens = ParserFactory.create( 1001 ).tokenize( name );
            // A valid name must tokenize to exactly one identifier token (type 301) plus one
            // trailing token, under both parser modes; anything that splits into more tokens, or
            // starts with another token type, is rejected.
            if( tokens.size() != 2 || tokens.get( 0 ).getType() != 301 )
            {
                throw ArgumentErrors.create( (Object)name, "name", (ErrorCode)null );
            }
            // The second tokenizer mode is checked too, so the name stays usable whichever parser
            // variant later reads it.
            tokens = ParserFactory.create( 1002 ).tokenize( name );
            if( tokens.size() != 2 || tokens.get( 0 ).getType() != 301 )
            {
                throw ArgumentErrors.create( (Object)name, "name", (ErrorCode)null );
            }
        }
        catch( FormulaParserException e )
        {
            throw ArgumentErrors.create( (Object)name, "name", (ErrorCode)null );
        }
        // Names that already resolve to a known identifier, or that map to a built-in symbol, are
        // refused so that a formula name cannot shadow them.
        if( getFormulaParser().findIdentifier( name ) != null )
        {
            throw ArgumentErrors.create( (Object)name, "name", (ErrorCode)null );
        }
        if( SignaturesAndMapping.getSymbolForIdentifier( name ) >= 0 )
        {
            throw ArgumentErrors.create( (Object)name, "name", (ErrorCode)null );
        }
    }

    public FormulaParser getFormulaParser()
    {
        // The formula parser is transient and lazily recreated, so it never survives
        // serialization.
        if( formulaParser == null )
        {
            formulaParser = new FormulaParser( this );
        }
        return formulaParser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void replaceUserFunctionName( String oldName, String newName, ReferencedObject holder )
    {
        ReferenceHolder[] referenceHolders = holder.getReferenceHolders();
        for( ReferenceHolder currentHolder : referenceHolders )
        {
            if( currentHolder instanceof IFormulaData )
            {
                IFormulaData formulaData = (IFormulaData)currentHolder;
                List<Descriptor> hlList =
                    Highlighter.getHighlighter( report.getEngine() ).getHighlights( formulaData, null );
                String formulaStr = formulaData.getFormula();
                // Length difference per replacement; it is negative when the new name is shorter,
                // which shrinks later offsets.
                int newNameLength = newName.length() - oldName.length();
                int formStrChange = 0;
                boolean hasChanged = false;
                for( Descriptor dp : hlList )
                {
                    // The highlight offsets refer to the unmodified formula, so formStrChange
                    // shifts each later match by the length difference of all replacements already
                    // made; this assumes the highlights are ordered by start position. For
                    // example, renaming "f" to "foo" moves every following match two characters to
                    // the right.
                    if( dp.getType() == Descriptor.TYPE.userFunction
                        && oldName.equalsIgnoreCase( formulaStr.substring( dp.getStart() + formStrChange,
                                                                           dp.getStart() + dp.getLength()
                                                                               + formStrChange ) ) )
                    {
                        formulaStr =
                            formulaStr.substring( 0, dp.getStart() + formStrChange ) + newName + formulaStr.substring(
                                                                                                                      dp
                                                                                                                          .getStart()
                                                                                                                          + dp
                                                                                                                              .getLength()
                                                                                                                          + formStrChange );
                        formStrChange += newNameLength;
                        hasChanged = true;
                    }
                }
                // The formula is written back only when at least one user function call was
                // renamed, so untouched formulas keep their text as it was.
                if( hasChanged )
                {
                    formulaData.setFormula( formulaStr );
                }
            }
        }
    }

    /**
     * Changes the method provider for the report.
     *
     * @param methodProvider the new method provider, or null for the default one
     */
    public void setMethodProvider( MethodProvider methodProvider )
    {
        MethodProvider oldValue = this.methodProvider;
        // Null restores the configured default provider. The report, however, receives the
        // argument as given, which may be null.
        if( methodProvider != null )
        {
            this.methodProvider = methodProvider;
        }
        else
        {
            this.methodProvider = createDefaultMethodProvider();
        }
        report.setMethodProvider( methodProvider );
        // When the effective provider changes, the references of every formula field are rebuilt,
        // because the resolved method references depend on it.
        if( oldValue != this.methodProvider && report.getEngine() != null )
        {
            new PropertyKeyGenerator( report.getEngine() ).getAllFields().forEach( FormulaField::setReferences );
        }
    }

    /**
     * Returns the method provider in use for this report.
     *
     * @return the method provider
     */
    @Override
    public MethodProvider getMethodProvider()
    {
        return methodProvider;
    }

    /**
     * Returns the debugger interface of the engine.
     *
     * @return the debugger interface of the engine
     */
    @Override
    public IFormulaDebugger getDebugger()
    {
        // Each call builds a new debugger instance, or returns null when no debugger is available.
        return createDebugger();
    }

    /**
     * Evaluates the given formula data and returns the evaluation.
     *
     * @param expression the expression to calculate
     * @param thisObject the object to use for thisObject() elements
     * @param fieldReference the field used for local or shared variables, may be null
     * @return a valid evaluation context
     * @throws ReportException if the evaluation failed for any reason (syntax error, etc.)
     */
    @Override
    public FormulaElement evaluateData( IFormulaData expression, Object thisObject, Field fieldReference )
        throws ReportException
    {
        return createFormulaRun( expression, thisObject, fieldReference );
    }

}
