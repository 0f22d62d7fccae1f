package com.inet.report.formula;

import com.inet.report.BaseUtils;
import com.inet.report.CustomFormulaRunner;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ExceptionFactory;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.Group;
import com.inet.report.IDataProvider;
import com.inet.report.InternalAPI;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReferencedObject;
import com.inet.report.RendererBase;
import com.inet.report.Report;
import com.inet.report.ReportComponent;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.SummaryField;
import com.inet.report.Utils;
import com.inet.report.formula.ast.ASTUtils;
import com.inet.report.formula.ast.EvaluateTime;
import com.inet.report.formula.ast.FormulaRoot;
import com.inet.report.formula.ast.Objekt;
import com.inet.report.formula.ast.Sequence;
import com.inet.report.formula.ast.Variable;
import com.inet.report.formula.debug.BreakPointProvider;
import com.inet.report.formula.debug.DebugExecutionCallback;
import com.inet.report.formula.debug.DebugPointControl;
import com.inet.report.formula.debug.DebugReferences;
import com.inet.report.formula.debug.DefaultDebugger;
import com.inet.report.formula.highlighter.Descriptor;
import com.inet.report.formula.highlighter.Highlighter;
import com.inet.report.formula.javafunctions.ConfigBasedMethodProvider;
import com.inet.report.formula.javafunctions.MethodProvider;
import com.inet.report.formula.parser.FormulaParserException;
import com.inet.report.formula.parser.FunctionFactory;
import com.inet.report.formula.parser.Lexer;
import com.inet.report.formula.parser.Parser;
import com.inet.report.formula.parser.SignaturesAndMapping;
import com.inet.report.formula.parser.Token;
import com.inet.report.formula.userfunctions.UserFunctionImpl;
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
 * Formula support of a renderer: parsers, formula runners, variables and automatically created summary fields.
 */
public class Formula implements Serializable, IFormulaRenderer {

    private static final long serialVersionUID = 3070364327435303738L;

    private final RendererBase<?> renderer;

    private final ASTUtils fmUtils;

    /**
     * Cached parser for formulas in Basic syntax.
     */
    private transient Parser basicFmParser;

    /**
     * Cached parser for formulas in Crystal syntax.
     */
    private transient Parser crystalFmParser;

    /**
     * <pre>
     * The collection of system summary fields which are used by formula fields but are not part of fm.getFields().
     * The {@link #getOrCreateSummaryField} may create a internal summary field which is not part of report.
     * </pre>
     */
    private final ArrayList<SummaryField> automaticallyGeneratedSummaryFields = new ArrayList<>();

    private final IVariableReferences references;

    private Set<String> translationKeys;

    private IFormulaRunner staticUnbound;

    private transient FunctionFactory defaultFactory;

    private MethodProvider provider;

    /**
     * These types are injected during the conversion from java to formula type and back by the
     * {@link com.inet.report.formula.javafunctions.ConfigBasedMethodProvider}. They can be overriden by supplying another implementation of {@link MethodProvider}
     * via {@link #setMethodProvider(MethodProvider)}.
     */
    public static final Set<Class<?>> DEFAULT_INJECT_TYPES = new HashSet<Class<?>>() {
        {
            add(Engine.class);
            // The servlet classes may be absent at runtime; loading failure is caught so only the
            // engine type is injected then.
            try {
                add(HttpSession.class);
                add(HttpServletRequest.class);
            } catch (Throwable t) {
                // servletapi not found
            }
        }
    };


    /**
     * Constructor
     *
     * @param renderer ReportApplication to which this fm belongs.
     */
    public Formula( RendererBase<?> renderer ) {
        this( renderer, new VariableReferences() );
    }

    /**
     * @param renderer
     * @param references
     */
    public Formula( RendererBase<?> renderer, IVariableReferences references ) {
        this.renderer = renderer;
        this.references = references;

        fmUtils = new ASTUtils( this );
        provider = new ConfigBasedMethodProvider( Utils.getFormulaExpanderClass(), DEFAULT_INJECT_TYPES );
    }

    /**
     * Constructor
     *
     * @param renderer ReportApplication to which this fm belongs.
     * @param references the references
     * @param utils the utils
     * @param provider the provider
     */
    public Formula( RendererBase<?> renderer, IVariableReferences references, ASTUtils utils, MethodProvider provider ) {
        this.renderer = renderer;
        this.references = references;
        this.fmUtils = utils;
        this.provider = provider;
    }

    /**
     * Returns the evaluate time declared at the top of a formula, or -1 when none is declared or
     * it cannot be read.
     */
    public static int getDefaultEvaluateTime( Evaluable node ) {
        if( node == null ) {
            return -1;
        }

        if( node instanceof FormulaRoot ) {
            node = ( (FormulaRoot)node ).getSubNode();
        }

        if( node instanceof EvaluateTime ) {
            try {
                // A null runner is passed because a declared evaluate time is a constant of the
                // node and needs no evaluation context.
                return node.getEvaluateTime( null );
            } catch( ReportException e ) {
                return -1;
            }
        } else if( node instanceof Sequence ) {
            Sequence seq = (Sequence)node;
            // Only the first evaluate time statement in a sequence counts; later ones are ignored.
            for( int i = 0; i < seq.size(); i++ ) {
                if( seq.getLines()[i] instanceof EvaluateTime ) {
                    try {
                        return seq.getLines()[i].getEvaluateTime( null );
                    } catch( ReportException e ) {
                        return -1;
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public void resetVariableRefs( FormulaField field ) {
        // Each scope may be null here, so each is checked before the field is removed from its
        // variables.
        Variables gb = references.getGlobal();
        Variables sh = references.getShared();
        Variables st = references.getStore();
        if( gb != null ) {
            for( Variable v : gb.values() ) {
                v.getFormulaFields().remove( field );
            }
        }
        if( sh != null ) {
            for( Variable v : sh.values() ) {
                v.getFormulaFields().remove( field );
            }
        }
        if( st != null ) {
            for( Variable v : st.values() ) {
                v.getFormulaFields().remove( field );
            }
        }
    }

    public Object parseCmpEvalNoTypeCheck( String str, boolean basic, Field field, Object addedDesigner )
            throws ReportException {
        IFormulaEngine node = createFormulaRunner( str, basic, 0, addedDesigner, field );
        return node.eval();
    }

    /**
     * Convert an evaluate time integer constant into a readable string.
     *
     * @param time evaluate time declared as constant in {@link EvaluateTime}.
     * @return String representing the evaluate time.
     */
    public static String evaluateTimeToString( int time ) {
        switch( time ) {
            case 0:
                return "before reading records";
            case 1:
                return "while reading records";
            case 2:
                return "while printing records";
            default:
                return "unknown evaluate time " + time;
        }
    }

    public static String getValueTypeString( int valuetype ) {
        if( valuetype == -1 ) {
            return "UNKNOWN TYPE";
        }
        String typeS = "";
        // The array and range flags in bits 0x100 and 0x80 are masked off to select the base type;
        // they are checked afterwards and appended, e.g. 0x106 gives "NumberArray".
        switch( valuetype & 0xc7f ) {
            case 26:
                return "Number Field";
            case 31:
                return "String Field";
            case 29:
                return "Date Field";
            case 30:
                return "Time Field";
            case 35:
                return "Datetime Field";
            case 28:
                return "Boolean Field";
            case 27:
                return "Currency Field";
            case 1044:
                return "Object Field";

            case 6:
                typeS += "Number";
                break;
            case 7:
                typeS += "Currency";
                break;
            case 11:
                typeS += "String";
                break;
            case 8:
                typeS += "Boolean";
                break;
            case 9:
                typeS += "Date";
                break;
            case 15:
                typeS += "Datetime";
                break;
            case 10:
                typeS += "Time";
                break;
            case 2048:
                typeS += "Null";
                break;
            case 1024:
                typeS += "Object";
                break;
            case 14:
                typeS += "Binary";
                break;
            case 20:
                return "Field";
            case 0:
                if( isRangeArray( valuetype ) ) {
                    return "RangeArray";
                }
                if( isArray( valuetype ) ) {
                    return "Array";
                }
                if( isRange( valuetype ) ) {
                    return "Range";
                }
                return "No return value";

        }
        // Range array is tested first because its mask 0x180 also satisfies both isArray and
        // isRange.
        if( isRangeArray( valuetype ) ) {
            typeS += "RangeArray";
        } else if( isArray( valuetype ) ) {
            typeS += "Array";
        } else if( isRange( valuetype ) ) {
            typeS += "Range";
        }
        return typeS;
    }

    /**
     * checks whether a given value type is an array
     *
     * @param valuetype the type
     * @return true if it is an array
     */
    public static final boolean isArray( int valuetype ) {
        if( valuetype == -1 ) {
            return false;
        }
        return ( valuetype & 0x100 ) > 0;
    }

    /**
     * checks whether a given value type is a range
     *
     * @param valuetype the type
     * @return true if it is a range
     */
    public static final boolean isRange( int valuetype ) {
        if( valuetype == -1 ) {
            return false;
        }
        return ( valuetype & 0x80 ) > 0;
    }

    /**
     * checks whether a given value type is an array of ranges
     *
     * @param valuetype the type
     * @return true if it is an array of range
     */
    public static final boolean isRangeArray( int valuetype ) {
        if( valuetype == -1 ) {
            return false;
        }
        // Both the array bit 0x100 and the range bit 0x80 must be set; a value with only one of
        // them is not a range array.
        return ( valuetype & 0x180 ) == 0x180;
    }

    public void storeVars( VariablesSavePoint point ) {
        // Store variables are not saved or restored; only global and shared variables are part of
        // a save point.
        references.getGlobal().storeAll( point.global );
        references.getShared().storeAll( point.shared );
    }

    public void restoreVars( VariablesSavePoint point ) {
        references.getGlobal().restoreAll( point.global );
        references.getShared().restoreAll( point.shared );
    }

    public void resetGlobalVars() throws ReportException {
        DefaultFormulaRunner runner = new DefaultFormulaRunner( this, renderer, fmUtils, getDefaultFactory(), null, null );
        // Global variables are reinitialised with scope 1 and shared variables with scope 2, using
        // a runner without designer context.
        references.getGlobal().initAll( runner, 1 );
    }

    public void resetSharedVars() throws ReportException {
        DefaultFormulaRunner runner = new DefaultFormulaRunner( this, renderer, fmUtils, getDefaultFactory(), null, null );
        references.getShared().initAll( runner, 2 );
    }

    public FormulaField[] getVariableReferences( String name ) {
        ArrayList<FormulaField> list = new ArrayList<>();
        Variable var = references.getGlobal().get( name );
        if( var != null ) {
            list.addAll( var.getFormulaFields() );
        }
        var = references.getShared().get( name );
        if( var != null ) {
            list.addAll( var.getFormulaFields() );
        }
        var = references.getStore().get( name );
        if( var != null ) {
            list.addAll( var.getFormulaFields() );
        }
        ArrayList<Section> sections = null;
        // Iterating backwards lets entries be removed by index without skipping the next element.
        for( int i = list.size() - 1; i >= 0; i-- ) {
            FormulaField fField = list.get( i );
            // check if the referencing field still exists in the report
            if( renderer.getFields().getFormulaField( fField.getName() ) == null ) {
                if( sections == null ) {
                    // Sections are fetched lazily, only when at least one referencing field is
                    // missing from the report fields.
                    sections = renderer.getSections();
                }
                ReportComponent cmp2 = fField.getElementOfPropertyFormula();
                if( sections.indexOf( cmp2 ) > -1 ) {
                    // OK
                } else if( cmp2 instanceof Element && findElement( sections, (Element)fField.getElementOfPropertyFormula() ) ) {
                    // OK
                } else {
                    list.remove( i );
                }
            }
        }
        return list.toArray( new FormulaField[list.size()] );
    }

    /**
     * Searches for an element in the current RPT document.
     *
     * @param sections Current RPT document sections.
     * @param element The element.
     * @return True if a matching element was found else false.
     */
    private boolean findElement( ArrayList<Section> sections, Element element ) {
        for( Section section : sections ) {
            Element[] sectionElements = section.getElements();

            for( Element sectionElement : sectionElements ) {
                if( element.equals( sectionElement ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IVariableReferences getVariableReferences() {
        return references;
    }

    @Override
    public SummaryField getOrCreateSummaryField( com.inet.report.formula.ast.Field field, Position posInOuter ) throws ReportException {
        String fieldRefName;
        String fieldName;
        if( field.getField() instanceof com.inet.report.Field ) {
            fieldName = ( (com.inet.report.Field)field.getField() ).getName();
            fieldRefName = ( (com.inet.report.Field)field.getField() ).getRefName();
        } else {
            fieldRefName = (String)field.getField();
            fieldName = getName( fieldRefName, RendererBase.getFieldTypeByName( fieldRefName ) );
        }
        Fields sfs = renderer.getFields();
        String field2ndRefName = field.getField2nd();
        String groupRefName = field.getGroup();

        String field2ndName = getName( field2ndRefName, RendererBase.getFieldTypeByName( field2ndRefName ) );
        String groupName = getName( groupRefName, RendererBase.getFieldTypeByName( groupRefName ) );

        int sumtype = field.getSumType();
        int nth = getNth( field.getNth() );

        int groupSortDir = field.getCondition();
        String name = generateName( field.getSumType(), sfs, fieldRefName, field2ndName, groupName );

        ReportException groupRequiredException = null;
        Group group = null;
        try {
            group = resolveGroup( posInOuter, groupRefName, groupSortDir );
        } catch( ReportException e ) {
            groupRequiredException = e;
        }

        if( group != null ) {
            field.setCondition( group.getSectionWillBePrinted() );
            groupSortDir = group.getSectionWillBePrinted();
        }

        // The group's actual sort condition is written back to the field before lookup, so an
        // existing summary with the same group and condition is found instead of creating a
        // duplicate.
        SummaryField res = sfs.sumFieldExists( field.getSumType(), fieldName, field2ndName, groupName, nth, groupSortDir );
        // no existing summary field: create one, or throw if a required field or group is missing
        if( res == null ) {
            Field sf = renderer.getFieldByRefName( true, fieldRefName );
            if( sf == null ) {
                throw FormulaException.create( ErrorCode.FieldRequired, posInOuter );
            }
            Field sf2 = null;
            if( field2ndRefName != null ) {
                sf2 = renderer.getFieldByRefName( true, field2ndRefName );
                if( sf2 == null ) {
                    throw FormulaException.create( ErrorCode.FieldRequired, posInOuter );
                }
            }
            // The group failure is only raised when a new summary must be created; if a matching
            // summary already exists the formula still resolves.
            if( groupRequiredException != null ) {
                throw groupRequiredException;
            }

            res = sfs.addSummaryField( sf, sumtype, name );
            res.setSummaryNth( nth );
            if( sf2 != null ) {
                res.setField2nd( sf2 );
            }
            if( group != null ) {
                res.setGroup( group );
            }
            // Summaries created here are marked internal so they are tracked in
            // automaticallyGeneratedSummaryFields and not treated as user defined.
            InternalAPI.setInternalField( res, true );
        }

        // An existing internal summary is also registered, so the list is complete even when the
        // summary was created by an earlier call.
        if( res.isInternalField() ) {
            addAutomaticallyGeneratedSummaryField( res );
        }
        return res;
    }

    /**
     * Get or build the group for a summary field. Throw a exception if there is no group
     *
     * @param mainNode
     * @param groupRefName
     * @param groupSortDir
     * @return The group instance or null if no group is required
     * @throws ReportException If the group is required but can not be found or created.
     */
    private Group resolveGroup( Position mainNode, String groupRefName, int groupSortDir ) throws ReportException {
        Group group = null;
        // if group ref name is given try to find this group
        if( groupRefName != null ) {
            Field sf = renderer.getFieldByRefName( true, groupRefName );
            if( sf == null ) {
                throw FormulaException.create( ErrorCode.FieldRequired, mainNode );
            }
            group = getGroupByFieldAndCondition( renderer, sf, groupSortDir );
            if( group == null ) {
                List<Group> groups = getGroupsByField( renderer, sf );
                // Without a requested sort condition (-1) a single group on the field is
                // unambiguous; with several, the formula must name the condition.
                if( groups.size() == 1 && groupSortDir == -1 ) {
                    // the only group on this field
                    group = groups.get( 0 );
                } else if( groups.size() > 1 && groupSortDir == -1 ) {
                    throw FormulaException.create( ErrorCode.GroupTypeRequired, mainNode, sf.getName() );
                } else if( groupSortDir != -1 ) {
                    String groupTypeName = getConditionStringForConstant( groupSortDir );
                    throw FormulaException.create( ErrorCode.GroupRequiredWithType, mainNode, sf.getName(), groupTypeName );
                } else {
                    throw FormulaException.create( ErrorCode.GroupRequired, mainNode, sf.getName() );
                }
            }
        }
        return group;
    }

    /**
     * Get the syntax of a summary group type
     *
     * @param groupSortDir the groupSortDir
     * @return the name as it is used in formula
     */
    private String getConditionStringForConstant( int groupSortDir ) {
        for( Map.Entry<String, Integer> entry : SignaturesAndMapping.GROUP_CONDITION.entrySet() ) {
            // The lookup is a reverse search of the name to constant map; an unknown constant
            // yields "Unknown".
            if( entry.getValue() == groupSortDir ) {
                return entry.getKey();
            }
        }
        return "Unknown";
    }

    /**
     * System summary fields are also cached.
     *
     * @param sfsys the system system field
     */
    private void addAutomaticallyGeneratedSummaryField( SummaryField sfsys ) {
        // A linear contains check keeps the list free of duplicates.
        if( !automaticallyGeneratedSummaryFields.contains( sfsys ) ) {
            automaticallyGeneratedSummaryFields.add( sfsys );
        }
    }

    /**
     * Get the name of the field from function-string.
     *
     * @param value String returned from func-parsing
     * @param type Type of the field
     * @return name of field
     */
    private String getName( String value, int type ) {
        // A type below 1 means the name is not a recognised field reference and yields null, as
        // does a null value.
        if( type < 1 || value == null ) {
            return null;
        }
        // Type 14 names are returned unchanged; for all other types the first character, a
        // reference prefix, is dropped.
        if( type == 14 ) {
            return value;
        }
        return value.substring( 1 );
    }

    /**
     * Runs the node and returns the value that it represents.
     *
     * @param arg Parameter to calculate the value
     * @return The value of the node
     */
    private int getNth( Evaluable arg ) {
        if( arg == null ) {
            return 0;
        } else {
            try {
                Object obj = arg.eval( new DefaultFormulaRunner( this, renderer, fmUtils, getDefaultFactory(), null, null ) );
                // Nth defaults to 0 when the argument is missing, does not evaluate to a number,
                // or throws; fractional values are truncated by intValue.
                if( !( obj instanceof Number ) ) {
                    return 0;
                }
                return ( (Number)obj ).intValue();
            } catch( Exception e ) {
                return 0;
            }
        }
    }

    private String generateName( int summaryfieldType, Fields sfs, String numVarRefName, String num2ndVarName, String groupVarName ) {
        String newName;
        int counter = 0;
        do {
            newName = SummaryField.generateName( numVarRefName, groupVarName, summaryfieldType, num2ndVarName );
            // Collisions get a counter suffix: the first candidate is the plain name, then "name
            // #1", "name #2" and so on until it is unused.
            newName = newName + ( counter == 0 ? "" : " #" + counter );
            counter++;
        } while( sfs.checkIfNameExists( 11, newName ) );
        return newName;
    }

    /**
     * Get the group on this field with exactly this group sort direction.
     *
     * @param ruler rpt document
     * @param f the field
     * @param groupSortDir the group sort direction
     * @return the group
     * @throws ReportException the report exception
     */
    private Group getGroupByFieldAndCondition( Report ruler, Field f, int groupSortDir ) throws ReportException {
        if( f == null ) {
            return null;
        }
        for( int i = 0; i < ruler.getGroupCount(); i++ ) {
            Group group = ruler.getGroup( i );
            if( group != null && group.getField() != null && group.getField().equals( f ) ) {
                // only exact group sort matches
                if( group.getSectionWillBePrinted() != groupSortDir ) {
                    continue;
                }
                return group;
            }
        }
        return null;
    }

    /**
     * Gets all groups based on this field
     *
     * @param ruler rpt document
     * @param f Field
     * @return list of groups based on this field, never null
     * @throws ReportException it
     */
    private List<Group> getGroupsByField( Report ruler, Field f ) throws ReportException {
        List<Group> groups = new ArrayList<>();
        if( f == null ) {
            return groups;
        }
        for( int i = 0; i < ruler.getGroupCount(); i++ ) {
            Group group = ruler.getGroup( i );
            if( group != null && group.getField() != null && group.getField().equals( f ) ) {
                groups.add( group );
            }
        }
        return groups;
    }

    /**
     * Get all summary fields that have been created automatically by {@link #getOrCreateSummaryField}.
     */
    public ArrayList<SummaryField> getAutomaticallyGeneratedSummaryFields() {
        return automaticallyGeneratedSummaryFields;
    }

    /**
     * Returns the formula utils of this instance.
     */
    public FormulaUtils getFormulaUtils() {
        return fmUtils;
    }

    @Override
    public void registerTranslationKey( Evaluable cmpEvaluable ) {
        if( cmpEvaluable != null && cmpEvaluable instanceof Objekt ) {
            try {
                // evaluate the expression and use its value as translation key
                Object obj = ( (Objekt)cmpEvaluable ).eval( createUnboundRunner() );
                if( obj != null && obj instanceof String ) {
                    if( translationKeys == null ) {
                        translationKeys = new HashSet<>();
                    }
                    translationKeys.add( (String)obj );
                }
            } catch( ReportException e ) {
                // Keys that fail to evaluate are skipped and only logged; the rest of the keys are
                // still collected.
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "Could not index translation key '" + cmpEvaluable + "'" );
                }
            }
        }
    }

    public Set<String> getTranslationKeys() {
        // Null until the first key is registered.
        return translationKeys;
    }

    @Override
    public final AbstractFormulaRunner createFormulaRunner( IFormulaData engineHolder, Object addedDesigner, Field formulaDesigner ) throws ReportException {
        IDataProvider data;
        // Inside a rendering session the data provider of the session is used, so per session data
        // is seen instead of the renderer default.
        if( SessionLocator.exists() ) {
            data = SessionLocator.getCurrent().getDataProvider( renderer );
        } else {
            data = renderer.getDataProvider();
        }
        AbstractFormulaRunner res = new CustomFormulaRunner( data, renderer, formulaDesigner, addedDesigner );
        res.setCurrentFmField( engineHolder );
        // The runner is parsed before returning, so parse errors surface to the caller here.
        res.parse();
        return res;
    }

    public final AbstractFormulaRunner createFormulaRunnerRaw( String formula, boolean basicSyntax, int formulaType, int nullBehavior, Object addedDesigner, Field formulaDesigner ) throws ReportException {
        DefaultFormulaRunner res = new DefaultFormulaRunner( this, renderer, fmUtils, getDefaultFactory(), addedDesigner, formulaDesigner );
        res.setFormulaType( formulaType );
        res.setBasic( basicSyntax );
        res.setFormulaString( formula );
        res.setNullBehavior( nullBehavior );
        return res;
    }

    public final IFormulaEngine createFormulaRunner( String formula, boolean basicSyntax, int formulaType, int nullBehavior, Object addedDesigner, Field formulaDesigner ) throws ReportException {
        // The raw runner is configured first and parsed afterwards, because parsing depends on
        // syntax, formula type and null behaviour being set.
        AbstractFormulaRunner res = createFormulaRunnerRaw( formula, basicSyntax, formulaType, nullBehavior, addedDesigner, formulaDesigner );
        res.parse();
        return res;
    }

    public final IFormulaEngine createFormulaRunner( String formula, boolean basicSyntax, int formulaType, Object addedDesigner, Field formulaDesigner ) throws ReportException {
        // Null behaviour 0 is used as the default.
        return createFormulaRunner( formula, basicSyntax, formulaType, 0, addedDesigner, formulaDesigner );
    }

    public DefaultFormulaRunner createFormulaRunnerRaw( FunctionFactory functionFactory, Object addedDesigner, Field formulaDesigner ) {
        return new DefaultFormulaRunner( this, renderer, fmUtils, functionFactory, addedDesigner, formulaDesigner );
    }

    protected IFormulaRunner createUnboundRunner() {
        return new DefaultFormulaRunner( this, renderer, fmUtils, getDefaultFactory(), null, null );
    }

    /**
     * This formula runner can be used as a context for formula parser without a source formula.
     *
     */
    @Override
    public synchronized IFormulaRunner getStaticUnboundRunner() {
        // Created once and reused; the method is synchronized so concurrent callers share one
        // instance.
        if( staticUnbound == null ) {
            staticUnbound = new DefaultFormulaRunner( this, renderer, fmUtils, getDefaultFactory(), null, null );
        }
        return staticUnbound;
    }

    /**
     * Create a new debugger instance for current session.
     *
     * The references are available as metaProperties of the engine
     *
     * @return the debugger instance or null if no debugger or engine are available.
     */
    @Override
    public DefaultDebugger getDebugger() {
        if( renderer == null || renderer.getEngine() == null ) {
            return null;
        }
        Engine engine = renderer.getEngine();
        
        Properties metaProperties;
        
        metaProperties = engine.getMetaProperties();
        
        // the execution callback is taken from the parent engine of a sub engine
        Properties masterProperties = metaProperties;

        try {
            if( engine.isSubEngine() ) {
                masterProperties = engine.getParent().getMetaProperties();
            }
        } catch( ReportException e ) {
        }
        
        DebugReferences referencesTable = (DebugReferences)metaProperties.get( "ReferencesTable" );
        BreakPointProvider breakPointProvider = (BreakPointProvider)metaProperties.get( "BreakPointProvider" );
        DebugExecutionCallback callback = (DebugExecutionCallback)masterProperties.get( "DebugExecutionCallback" );
        // Debugging is only enabled when all three debug objects are present; otherwise no
        // debugger is created.
        if( referencesTable == null || breakPointProvider == null || callback == null ) {
            return null;
        }
        DebugPointControl.StepType step = DebugPointControl.StepType.RUN;
        return new DefaultDebugger( renderer.getEngine(), referencesTable, breakPointProvider, callback, step );
    }

    /**
     * get the Parser
     *
     * @param basicFormula true if a Basic-Formula should be parsed
     * @return the parser
     */
    @Override
    public final Parser getParser( boolean basicFormula ) {
        if( basicFormula ) {
            // Parsers are transient and created lazily, so they are rebuilt after deserialisation;
            // 1002 selects Basic and 1001 Crystal syntax.
            if( basicFmParser == null ) {
                basicFmParser = Parser.getParser( 1002 );
            }
            return basicFmParser;
        }
        if( crystalFmParser == null ) {
            crystalFmParser = Parser.getParser( 1001 );
        }
        return crystalFmParser;
    }

    @Override
    public Locale getClientLocale() {
        return renderer.clientLocale;
    }

    @Override
    public Locale getRessourceLocale() {
        return renderer.ressourceLocale;
    }

    @Override
    public Locale getServerLocale() {
        return renderer.serverLocale;
    }

    @Override
    public UserFunctionImpl getUserFunction( String name ) {
        return (UserFunctionImpl)renderer.getFields().getFunction( name );
    }
    
    @Override
    public void checkFunctionName( String name ) {
        if( name == null || name.length() == 0 ) {
            // The created exception is not thrown here, so an empty name continues into the lexer
            // checks below.
            ExceptionFactory.createInvalidArgumentException( "null", "name", null );
        }
        try {
            // the name must be a single identifier in both syntaxes
            List<Token> ll = Lexer.getLexer( 1001 ).getTokens( name );
            // A single identifier lexes to exactly two tokens, the identifier of type 301 and an
            // end token; anything else means extra symbols or words.
            if( ll.size() != 2 || ll.get( 0 ).getType() != 301 ) {
                // invalid function name
                throw ExceptionFactory.createInvalidArgumentException( name, "name", null );
            }
            // The name is checked with the second lexer as well, so a function name is valid in
            // both formula syntaxes.
            ll = Lexer.getLexer( 1002 ).getTokens( name );
            if( ll.size() != 2 || ll.get( 0 ).getType() != 301 ) {
                // invalid function name
                throw ExceptionFactory.createInvalidArgumentException( name, "name", null );
            }
        } catch( FormulaParserException e ) {
            throw ExceptionFactory.createInvalidArgumentException( name, "name", null );
        }

        // names of built-in functions can not be reused
        if( getDefaultFactory().getFunctionDescription( name ) != null ) {
            // function exists
            throw ExceptionFactory.createInvalidArgumentException( name, "name", null );
        }
        // A non negative symbol means the name is a keyword or operator of the language and would
        // not parse as a call.
        if( SignaturesAndMapping.getSymbolForIdentifier( name ) >= 0 ) {
            // function exists
            throw ExceptionFactory.createInvalidArgumentException( name, "name", null );
        }
    }

    public FunctionFactory getDefaultFactory() {
        // The factory is transient and rebuilt on first use, including after deserialisation.
        if( defaultFactory == null ) {
            defaultFactory = new FunctionFactory( this );
        }
        return defaultFactory;
    }

    @Override
    public void updateFunctionReferences( String oldfunc, String newfunc, ReferencedObject object ) {
        for( ReferenceHolder holder : object.getReferenceHolders() ) {
            if( holder instanceof IFormulaData ) {
                IFormulaData data = (IFormulaData)holder;
                List<Descriptor> highlights = Highlighter.getHighlighter( renderer.getEngine() ).getHighlights( data, null );
                String formula = data.getFormula();
                // Each replacement shifts later highlight offsets by the length difference, so pos
                // accumulates it; e.g. renaming "f" to "foo" moves every following match two
                // characters right.
                int lendiff = newfunc.length() - oldfunc.length();
                int pos = 0;
                boolean changed = false;
                for( Descriptor d : highlights ) {
                    if( d.getType() == Descriptor.TYPE.userFunction ) {
                        // Highlight offsets refer to the unchanged formula, so pos is added to map
                        // them into the already edited string.
                        String substring = formula.substring( d.getStart() + pos, d.getStart() + d.getLength() + pos );
                        // Function names are compared without case, matching how the highlighter
                        // reports user function calls in either syntax.
                        if( oldfunc.equalsIgnoreCase( substring ) ) {
                            formula = formula.substring( 0, d.getStart() + pos ) + newfunc + formula.substring( d.getStart() + d.getLength() + pos );
                            pos += lendiff;
                            changed = true;
                        }
                    }
                }
                if( changed ) {
                    data.setFormula( formula );
                }
            }
        }
    }
    
    /**
     * Set the method provider instance
     * 
     * Only set the supported types via constructor. Use {@link #DEFAULT_INJECT_TYPES} 
     * 
     * @param provider the provider
     * @see #DEFAULT_INJECT_TYPES
     */
    public void setMethodProvider( MethodProvider provider ) {
        if( provider != null ) {
            // support custom provider
            this.provider = provider;
        } else {
            this.provider = new ConfigBasedMethodProvider( Utils.getFormulaExpanderClass(), DEFAULT_INJECT_TYPES );
        }
        // support java methods in formula fields
        renderer.setMethodProvider( this.provider );
    }

    @Override
    public MethodProvider getJavaFunctionsProvider() {
        return provider;
    }
}
