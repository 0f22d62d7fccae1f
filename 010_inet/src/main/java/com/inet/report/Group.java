package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.StringIntMap;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.formula.FormulaCalendarUtil;
import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.ListHelper;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.rowsource.DatePeriodFormatter;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * The Group class encapsulates a group and its properties.
 */
@PublicApi
public class Group implements ReferenceHolder, ReferencedObject, NodeParser, Serializable, Cloneable
{
    private int pairType;
    Area header;
    Area footer;
    private FormulaField groupDirectionFormula;
    private Integer cachedSortDirection;
    private int sortType;

    /**
     * This constant defines an ascending sort order (lowest to highest).
     */
    public static final int SORT_ASCENDING_ORDER = 0;

    /**
     * This constant defines a descending sort order (highest to lowest).
     */
    public static final int SORT_DESCENDING_ORDER = 1;

    /**
     * This constant defines an original sort order (values in database/recordset order).
     */
    public static final int SORT_ORIGINAL_ORDER = 2;

    /**
     * This constant defines a group name field with a specified sort order (values in same order
     * as Value Range dialog box).
     */
    public static final int SORT_SPECIFIED_ORDER = 3;

    /**
     * This constant defines a group with a specified sort order (based on a summary field).
     */
    public static final int SORT_SUMMARY_ORDER = 4;

    public static final int SORT_ORIGINAL_ORDER_2 = 5;

    /**
     * This constant defines an ascending alphanumeric sort order (lowest to highest).
     */
    public static final int SORT_ASCENDING_ORDER_ALPHA_NUMERIC = 16;

    /**
     * This constant defines a descending alphanumeric sort order (highest to lowest).
     */
    public static final int SORT_DESCENDING_ORDER_ALPHA_NUMERIC = 17;

    private DatePeriodFormatter rowSource;
    boolean hierarchicalGrouping;
    int indentation;
    int[] indexArray;
    Field parentField = null;
    boolean repeatGroupHeader;
    boolean repeatGroupHeaderInFooter;
    int keepGroupTogether;
    Boolean booleanCache = null;
    private Field field;
    GroupField groupNameField;
    SpecifiedOrder specifiedOrder;
    BySummaryOrder bySummaryOrder;
    private int sectionWillBePrinted;

    /**
     * ListHelper of Default Attributes.
     */
    private final ListHelper defaults = new ListHelper();
    /**
     * This Constant is used when the value of the print it property / method is set to for each day.
     */
    public static final int PRINT_FOR_EACH_DAY = 0;

    /**
     * This Constant is used when the value of the print it property / method is set to for each week.
     */
    public static final int PRINT_FOR_EACH_WEEK = 1;

    /**
     * This Constant is used when the value of the print it property / method is set to for each two weeks.
     */
    public static final int PRINT_FOR_EACH_TWO_WEEKS = 2;

    /**
     * This Constant is used when the value of the print it property / method is set to for each half month.
     */
    public static final int PRINT_FOR_EACH_HALF_MONTH = 3;

    /**
     * This Constant is used when the value of the print it property / method is set to for each month.
     */
    public static final int PRINT_FOR_EACH_MONTH = 4;

    /**
     * This Constant is used when the value of the print it property / method is set to for each quarter.
     */
    public static final int PRINT_FOR_EACH_QUAURTER = 5;

    /**
     * This Constant is used when the value of the print it property / method is set to for each half year.
     */
    public static final int PRINT_FOR_EACH_HALF_YEAR = 6;

    /**
     * This Constant is used when the value of the print it property / method is set to for each year.
     */
    public static final int PRINT_FOR_EACH_YEAR = 7;

    /**
     * This Constant is used when the value of the print it property / method is set to for each second.
     */
    public static final int PRINT_FOR_EACH_SECOND = 8;

    /**
     * This Constant is used when the value of the print it property / method is set to for each minute.
     */
    public static final int PRINT_FOR_EACH_MINUTE = 9;

    /**
     * This Constant is used when the value of the print it property / method is set to for each hour.
     */
    public static final int PRINT_FOR_EACH_HOUR = 10;

    /**
     * This Constant is used when the value of the print it property / method is set to for each am/pm.
     */
    public static final int PRINT_FOR_EACH_AMPM = 11;

    /**
     * This Constant is used when the value of the print it property / method is set to on each change.
     */
    public static final int PRINT_ON_EACH_CHANGE = 0;

    /**
     * This Constant is used when the value of the print it property / method is set to on each change to yes.
     */
    public static final int PRINT_ON_EACH_CHANGE_TO_YES = 1;

    /**
     * This Constant is used when the value of the print it property / method is set to on each change to no.
     */
    public static final int PRINT_ON_EACH_CHANGE_TO_NO = 2;

    /**
     * This Constant is used when the value of the print it property / method is set to always if yes.
     */
    public static final int PRINT_ALWAYS_IF_YES = 3;

    /**
     * This Constant is used when the value of the print it property / method is set to always if no.
     */
    public static final int PRINT_ALWAYS_IF_NO = 4;

    /**
     * This Constant is used when the value of the print it property / method is set to if next value is yes.
     */
    public static final int PRINT_IF_NEXT_VALUE_IS_YES = 5;

    /**
     * This Constant is used when the value of the print it property / method is set to if next value is no.
     */
    public static final int PRINT_IF_NEXT_VALUE_IS_NO = 6;
    int customizeGroupName;

    /**
     * This Constant is used when the value of the customizing group naming property / method is set to disabled.
     * <p>
     * Group naming will not be customized.
     * </p>
     */
    public static final int CUSTOMIZE_GROUP_NAME_FIELD_DISABLED = 0;

    /**
     * This Constant is used when the value of the customizing group naming property / method is set to enabled.
     * <p>
     * Group naming will be customized to user defined status.
     * </p>
     */
    public static final int CUSTOMIZE_GROUP_NAME_FIELD_ENABLED = 1;

    /**
     * This Constant is used when the value of the customizing group naming field property / method is set to enabled.
     * <p>
     * Group naming will be customized using a formula.
     * </p>
     */
    public static final int CUSTOMIZE_GROUP_NAME_FIELD_ENABLED_WITH_FM = 2;
    FormulaField groupNameFormula;
    private final ReportContext<?> renderer;

    private ReferenceTracker referenceHolders = new ReferenceTracker(this);

    private final ReferenceManager referenceObjects;

    private final ReferenceHolder holder;

    /**
     * This Constant describes a group for a report.
     */
    public static final int GROUP_TYPE_REPORT = 0;

    /**
     * This Constant describes a group for a chart.
     */
    public static final int GROUP_TYPE_CHART = 1;

    /**
     * This Constant describes a group for a cross tab.
     */
    public static final int GROUP_TYPE_CROSS_TAB = 2;

    /**
     * Create a new Group whose references are handled by the given reference holder.
     *
     */
    Group( ReportContext<?> renderer, ReferenceHolder holder )
    {
        this.renderer = renderer;
        this.holder = holder;
        referenceObjects = new ReferenceManager( holder );
        // group area pair
        setPairType( 30 );
    }

    /**
     * Create a new Group.
     */
    Group( ReportContext<?> renderer )
    {
        this.renderer = renderer;
        this.holder = this;
        referenceObjects = new ReferenceManager( this );
        // group area pair
        setPairType( 30 );
    }

    /**
     * The print section is set before setField so setField's own adjustment sees a matching start
     * value. Type 10 starts at 10; types 9 and 15 start at PRINT_FOR_EACH_DAY.
     */
    Group( Field dbField, ReportContext<?> renderer )
    {
        this( renderer );
        if( dbField.getValueType() == 10 )
        {
            sectionWillBePrinted = 10;
        }
        else if( dbField.getValueType() == 9 || dbField.getValueType() == 15 )
        {
            sectionWillBePrinted = PRINT_FOR_EACH_DAY;
        }
        setField( dbField );
    }

    /**
     * Descriptive name of this Object.
     *
     */
    @Override
    public String toString()
    {
        String label = "";
        switch( getPairType() )
        {
            case 24:
                label += "Page Area Pair";
                break;
            case 27:
                label += "Report Area Pair";
                break;
            case 30:
                label += "Group Area Pair";
                break;
            default:
                label += Integer.toString( getPairType() );
        }

        if( getPairType() == 30 )
        {
            label += ":" + indexOf() + ":";
            switch( sortType )
            {
                case SORT_ASCENDING_ORDER:
                    label += "asc";
                    break;
                case SORT_DESCENDING_ORDER:
                    label += "desc";
                    break;
                case SORT_ORIGINAL_ORDER:
                    label += "orig";
                    break;
                case SORT_SPECIFIED_ORDER:
                    label += "spec";
                    break;
                case SORT_SUMMARY_ORDER:
                    label += "bysum";
                    break;
                case SORT_ORIGINAL_ORDER_2:
                    label += "realorig";
                    break;
                default:
                    label += "unknown";
                    break;
            }

            label += ":" + (field != null ? field.name : null);
        }

        return label;
    }

    /**
     * Returns the group header area.
     */
    public Area getHeader()
    {
        return header;
    }

    /**
     * Returns the group footer area.
     */
    public Area getFooter()
    {
        return footer;
    }

    /**
     * Set the sort order.
     *
     * @param sortType the sort order.
     * @throws IllegalArgumentException if the sort order is invalid.
     */
    public void setSort( int sortType )
    {
        if( (sortType >= SORT_ASCENDING_ORDER && sortType <= SORT_ORIGINAL_ORDER_2)
            || sortType == SORT_ASCENDING_ORDER_ALPHA_NUMERIC || sortType == SORT_DESCENDING_ORDER_ALPHA_NUMERIC )
        {
            this.sortType = sortType;
        }
        else
        {
            throw ReportErrorFactory.invalidIntArgument( sortType, "sortType", null );
        }
    }

    /* just set the sort type without logic */
    void setSortTypeRaw( int sortType )
    {
        this.sortType = sortType;
    }

    /**
     * Sets the Sort Direction Field. Depending on this formula the assigned group is sorted in ascending or
     * descending order.
     * <p>
     * Database fields, SQL expressions and special fields are not supported as they can not be evaluated when this
     * method is called.
     */
    public void setGroupDirectionFormula( FormulaField formula ) throws ReportException
    {
        // release the old formula
        FormulaField.releaseFormula( groupDirectionFormula );

        if( formula != null && !formula.isEmpty() )
        {
            if( formula.getFormulaType() != 3 )
            {
                throw new ReportException( "Wrong type of formula. Only type FormulaField.FORMULA_PROPERTY is permitted.",
                    0 );
            }
            formula.setReferences();
            // The references must be set first so these lookups can see what the formula uses. On
            // rejection they are reset again, so a refused formula leaves no registrations behind.
            if( ReportStartup.hasReferencedObject( formula, DatabaseField.class, false )
                || ReportStartup.hasReferencedObject( formula, SQLField.class, false )
                || ReportStartup.hasReferencedObject( formula, SpecialField.class, false ) )
            {
                formula.resetReferences();
                throw new ReportException(
                    "Wrong formula. Sort Direction formula must not contains DatabaseFields, SQLFields or SpecialFields.",
                    0 );
            }
        }
        // An empty formula is stored as null, which turns the group back to its static sort type.
        if( formula != null && formula.isEmpty() )
        {
            groupDirectionFormula = null;
        }
        else
        {
            groupDirectionFormula = formula;
        }
        // The cached direction must be dropped here, or evaluateSortDirection would keep returning
        // the result of the previous formula.
        cachedSortDirection = null;
    }

    /**
     * Get the formula of the Sort Direction Field, that returns the sort order in which the group is sorted.
     * <p>
     * If the formula is null, the grouping is not a special ordered grouping.
     *
     * @see #setGroupDirectionFormula(FormulaField)
     */
    public FormulaField getGroupDirectionFormula()
    {
        return PropertyConstants.setPropertyDefault( groupDirectionFormula, null, 6 );
    }

    /**
     * Evaluates the direction formula once and caches it. Any failure, a null result or a value
     * outside 0..2 or 5 falls back to the static sortType. The cache stays in place until
     * setGroupDirectionFormula clears it.
     */
    int evaluateSortDirection()
    {
        if( cachedSortDirection == null )
        {
            try
            {
                // The cached value is null here, so the formula is evaluated without a previous
                // value. A non-Number result throws ClassCastException and ends up in the fallback
                // below.
                cachedSortDirection = ( (Number)groupDirectionFormula.evaluate( null, cachedSortDirection ) ).intValue();
            }
            catch( Exception ex )
            {
                BaseUtils.error( "Wrong Sort Direction Formula for Group: " + getField() );
                cachedSortDirection = new Integer( sortType );
            }

            if( cachedSortDirection == null )
            {
                BaseUtils.error( "Sort Direction Formula from Group: " + getField() + " returns null." );
                cachedSortDirection = new Integer( sortType );
            }

            // Only 0, 1, 2 and 5 are accepted from the formula. Specified, summary and
            // alphanumeric codes (3, 4, 16, 17) count as invalid and fall back to sortType.
            if( (cachedSortDirection.intValue() < SORT_ASCENDING_ORDER || cachedSortDirection.intValue() > SORT_ORIGINAL_ORDER)
                && cachedSortDirection.intValue() != SORT_ORIGINAL_ORDER_2 )
            {
                BaseUtils.error( "Wrong value: " + cachedSortDirection.intValue()
                    + " of Sort Direction Formula from Group: " + getField()
                    + ". Allowed values see Group.setGroupDirectionFormula." );
                cachedSortDirection = new Integer( sortType );
            }
        }
        return cachedSortDirection.intValue();
    }

    /**
     * Return the sort order (see setSort).
     *
     * @return The sort order.
     */
    public int getSort()
    {
        return normalizeSortDirection( sortType );
    }

    /**
     * Return the sort order if the sort direction is defined as formula (see setGroupDirectionFormula), or returns the
     * static sortType value.
     *
     * @return The sort order.
     */
    int getSortDirection()
    {
        int sortDirection;
        if( groupDirectionFormula != null )
        {
            sortDirection = evaluateSortDirection();
        }
        else
        {
            sortDirection = sortType;
        }
        return normalizeSortDirection( sortDirection );
    }

    /**
     * Return the group field.
     *
     * @return The group field.
     */
    public Field getField()
    {
        return field;
    }

    /**
     * Set the group field.
     *
     * @param newField the group field.
     */
    public void setField( Field newField )
    {
        if( newField == null )
        {
            throw new IllegalArgumentException( "Group.setField null is not a valid field" );
        }
        if( newField instanceof FormulaField )
        {
            String warning = ReportStartup.getWhilePrintingError( (FormulaField)newField, "group" );
            if( warning != null )
            {
                BaseUtils.warning( warning );
            }
        }
        // The old field is unlinked from this holder and from this group before it is replaced.
        // Otherwise it would keep counting this group as a user.
        if( this.field != null && isReferenceEnabled() )
        {
            this.field.removeReferenceHolder( holder );
            this.field.setGroup( null );
        }
        this.field = newField;
        if( field != null && isReferenceEnabled() )
        {
            this.field.addReferenceHolder( holder );
        }
        // The print-section value is kept consistent with the field's value type. Type 10 needs a
        // value of at least PRINT_FOR_EACH_SECOND (8), and type 9 needs one below it. Example: a
        // type 10 field with PRINT_FOR_EACH_MONTH (4) becomes 10.
        int valueType = field.getValueType();
        if( valueType == 10 && sectionWillBePrinted < PRINT_FOR_EACH_SECOND )
        {
            sectionWillBePrinted = 10;
        }
        else if( valueType == 9 && sectionWillBePrinted >= PRINT_FOR_EACH_SECOND )
        {
            sectionWillBePrinted = PRINT_FOR_EACH_DAY;
        }

        // The group name field follows the group field and takes over its value type, so names are
        // shown for the new field.
        if( groupNameField != null && groupNameField.getField() != newField )
        {
            groupNameField.setField( newField );
            groupNameField.valueType = newField.valueType;
        }
        // The field's setGroup link is set on every call, even when the reference handling above
        // is switched off.
        field.setGroup( this );
        if( groupNameField != null )
        {
            Fields.notifyFieldChanged( renderer, groupNameField, 2 );
        }
    }

    /**
     * Sets whether the format engine tries to keep the group name, group header and all details and footer on the
     * same page.
     *
     * @param keepGroupTogether the keep together value of the group.
     */
    public void setKeepTogether( int keepGroupTogether )
    {
        this.keepGroupTogether = keepGroupTogether;
    }

    /**
     * Returns the keep together value of the group.
     *
     * @return the keep together value of the group.
     */
    public int getKeepTogether()
    {
        return keepGroupTogether;
    }

    public void setRepeatGroupHeader( boolean value )
    {
        this.repeatGroupHeader = value;
    }

    public boolean getRepeatGroupHeader()
    {
        return repeatGroupHeader;
    }

    public void setRepeatGroupHeaderWithinFooter( boolean value )
    {
        this.repeatGroupHeaderInFooter = value;
    }

    public boolean getRepeatGroupHeaderWithinFooter()
    {
        return repeatGroupHeaderInFooter;
    }

    public void setSectionWillBePrinted( int value )
    {
        if( value < 0 || value > 11 )
        {
            throw ReportErrorFactory.invalidPropertyError( "value", value, null );
        }
        this.sectionWillBePrinted = value;
    }

    public int getSectionWillBePrinted()
    {
        return sectionWillBePrinted;
    }

    /**
     * Enable or disable field naming customization.
     * <p>
     * The default value of this property is: CUSTOMIZE_GROUP_NAME_FIELD_DISABLED.
     * </p>
     * <p>
     * The option 'CUSTOMIZE_GROUP_NAME_FIELD_ENABLED_WITH_FM' switches the customized naming on, but uses a formula to
     * evaluate that name. The formula has to be set with the 'setGroupNameFormula'-method.
     * </p>
     *
     * @param value the property value
     * @see #CUSTOMIZE_GROUP_NAME_FIELD_DISABLED
     * @see #CUSTOMIZE_GROUP_NAME_FIELD_ENABLED
     * @see #CUSTOMIZE_GROUP_NAME_FIELD_ENABLED_WITH_FM
     */
    public void setCustomizeGroupNameField( int value )
    {
        if( value != CUSTOMIZE_GROUP_NAME_FIELD_DISABLED && value != CUSTOMIZE_GROUP_NAME_FIELD_ENABLED
            && value != CUSTOMIZE_GROUP_NAME_FIELD_ENABLED_WITH_FM )
        {
            throw ReportErrorFactory.invalidPropertyError( "value", value, null );
        }
        // References depend on whether customizing is switched on, so they are reset under the old
        // value and set again under the new one.
        if( groupNameFormula != null && isReferenceEnabled() )
        {
            groupNameFormula.resetReferences();
        }
        this.customizeGroupName = value;
        if( groupNameFormula != null && isReferenceEnabled() )
        {
            groupNameFormula.setReferences();
        }
    }

    /**
     * Get the customized field name property value.
     *
     * @return the property value.
     * @see #setCustomizeGroupNameField(int)
     */
    public int getCustomizeGroupNameField()
    {
        return customizeGroupName;
    }

    /**
     * Sets the property formula for a customized group names field.
     * <p>
     * Setting a formula of this type does not set the customize group name value; this must be set with
     * {@link #setCustomizeGroupNameField(int)}.
     * </p>
     * @param formula the property formula to assign
     */
    public void setGroupNameFormula( FormulaField formula )
    {
        // The old name formula is released only when references are handled for this group.
        if( isReferenceEnabled() )
        {
            FormulaField.releaseFormula( groupNameFormula );
        }
        // The formula is renamed and tagged with property 270. It is registered only while
        // customizing is on, matching what setReferences does.
        groupNameFormula = setPropertyFormula( formula, 270, "group name formula" );
        if( groupNameFormula != null && customizeGroupName != CUSTOMIZE_GROUP_NAME_FIELD_DISABLED
            && isReferenceEnabled() )
        {
            groupNameFormula.setReferences();
        }
    }

    /**
     * Returns the property custom group name formula or null.
     *
     * @see #setGroupNameFormula(FormulaField)
     */
    public FormulaField getGroupNameFormula()
    {
        return PropertyConstants.setPropertyDefault( groupNameFormula, null, 11 );
    }

    /**
     * Sets the Database field to use for the names in the defined Groups. A group name formula
     * 'ToText({field})' is created for it.
     *
     * @param dbField Database field with the names of the customized groups
     */
    public void setGroupNameDbField( DatabaseField dbField )
    {
        if( dbField == null )
        {
            return;
        }
        // The formula text wraps the field name in braces. getGroupNameDbField reads the name back
        // from the text between the first '{' and the following '}'.
        String formula = "ToText({" + dbField.name + "})";
        try
        {
            setGroupNameFormula(
                renderer.getFields().addFormulaField( "GroupNameDefinitionFormula", formula, 3 ) );
        }
        catch( Exception e )
        {
            BaseUtils.info( e.getMessage() );
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Returns the Database field used for the names in the defined Groups.
     *
     * @return Database Field with the names of the customized groups or null if none is found
     */
    public DatabaseField getGroupNameDbField()
    {
        if( groupNameFormula == null )
        {
            return null;
        }
        // The tokenizer takes the text between the first '{' and the next '}'. Example:
        // "ToText({Customers.Name})" yields "Customers.Name".
        String formula = groupNameFormula.getFormula();
        // A formula with no '{' keeps its whole text, and that text is then compared against the
        // database field names.
        StringTokenizer tokenizer = new StringTokenizer( formula, "{" );
        if( tokenizer.hasMoreTokens() )
        {
            formula = tokenizer.nextToken();
        }
        if( tokenizer.hasMoreTokens() )
        {
            formula = tokenizer.nextToken( "}" );
        }
        if( formula != null && formula.startsWith( "{" ) )
        {
            formula = formula.substring( 1 );
        }
        if( formula == null )
        {
            return null;
        }
        if( (renderer == null) )
        {
            return null;
        }

        DatabaseFieldList fieldList = renderer.getDatabaseFieldList();
        if( fieldList == null )
        {
            return null;
        }
        int size = fieldList.size();
        if( size < 1 )
        {
            return null;
        }
        for( int i = 0; i < size; i++ )
        {
            DatabaseField field = fieldList.getField( i );
            if( field.name.equals( formula ) )
            {
                return field;
            }
        }
        return null;
    }

    /**
     * Set hierarchical grouping. <br>
     * In a hierarchical grouping you can specify who is whose boss by use of a parent field.
     *
     * @param enabled     true if parentField denotes the group field's parent
     * @param parentField field that holds the parent group names
     * @param indentation spacing from the current group to the child groups
     * @throws ReportException parent field must be filled if flag value is true
     */
    public void setHierarchicalGrouping( boolean enabled, Field parentField, int indentation )
        throws ReportException
    {
        // All references are removed before the parent field and flag change, then registered
        // again afterwards, so the old parent does not keep this group as a holder.
        resetReferences();
        if( enabled )
        {
            if( parentField == null )
            {
                Object[] params = { toString() };
                throw ReportExceptionFactory.createReportException( ErrorCode.InvalidParentOfGroup, params );
            }
            else
            {
                // The parent field must be the same Field class as the group field. Hierarchical
                // mode needs a non-null parent field.
                if( field != null && !field.getClass().equals( parentField.getClass() ) )
                {
                    Object[] params = { toString() };
                    throw ReportExceptionFactory.createReportException( ErrorCode.InvalidParentOfGroup, params );
                }
            }
        }
        this.hierarchicalGrouping = enabled;
        if( hierarchicalGrouping )
        {
            this.indentation = indentation;
            this.parentField = parentField;
        }
        else
        {
            // When hierarchical grouping is switched off, the parent field and indentation are
            // cleared, so both are dropped from the saved XML.
            this.parentField = null;
            this.indentation = 0;
        }
        setReferences();
        if( groupNameField != null )
        {
            Fields.notifyFieldChanged( renderer, groupNameField, 2 );
        }
    }

    /**
     * Returns the hierarchical grouping option.
     *
     * @return true if parent filed is used, else false
     */
    public boolean getHierarchicalGrouping()
    {
        return hierarchicalGrouping;
    }

    /**
     * Sets the indentation of the hierarchical grouping.
     *
     * @param indentation the indentation.
     */
    public void setIndentation( int indentation )
    {
        if( indentation < 0 )
        {
            throw ReportErrorFactory.negativeParamError( "indentation", indentation, null );
        }
        this.indentation = indentation;
    }

    /**
     * Returns the indentation of the hierarchical grouping.
     *
     * @return the indentation.
     */
    public int getIndentation()
    {
        return indentation;
    }

    /**
     * Returns the group field of the parent group.
     *
     * @return The parent group field or null, if non is defined.
     */
    public Field getParentField()
    {
        return parentField;
    }

    void applyAttribute( int id, String value )
        throws ReportException
    {
        switch( id )
        {
            case 205:
                // A summary order forces the sort type to SORT_SUMMARY_ORDER and ignores the
                // stored value, because the summary order decides the sorting.
                if( bySummaryOrder == null )
                {
                    sortType = Integer.parseInt( value );
                }
                else
                {
                    sortType = SORT_SUMMARY_ORDER;
                }
                break;
            case 260:
                this.hierarchicalGrouping = Boolean.valueOf( value ).booleanValue();
                break;
            case 261:
                this.indentation = Integer.parseInt( value );
                break;
            case 264:
                this.repeatGroupHeader = Boolean.valueOf( value ).booleanValue();
                break;
            case 5264:
                this.repeatGroupHeaderInFooter = Boolean.valueOf( value ).booleanValue();
                break;
            case 265:
                try
                {
                    // The value "true" is stored as -1. A non-numeric value leaves the previous
                    // setting untouched.
                    keepGroupTogether = "true".equals( value ) ? -1 : Integer.parseInt( value );
                }
                catch( NumberFormatException nfe )
                {
                    // better to ignore
                }
                break;
            case 267:
                // This goes through the setter, so a value outside 0..11 throws instead of being
                // stored.
                setSectionWillBePrinted( Integer.parseInt( value ) );
                break;
            case 268:
                // Stored without the range check or the reference updates that
                // setCustomizeGroupNameField performs.
                this.customizeGroupName = Integer.parseInt( value );
                break;
            default:
                //do nothing
        }
    }

    /**
     * Assigns a field property of this group.
     *
     * @param id         attribute id.
     * @param field      field to attach
     * @param groupField group field on deferred.
     * @param immediate  if true, only the given group field is stored without handling references.
     * @return false if only the group field was stored, else true.
     */
    boolean applyProperty( int id, Field field, Field groupField, boolean immediate )
    {
        switch( id )
        {
            // In immediate mode with no resolved field, the given group field is stored directly,
            // bypassing setField and all its reference handling. The false return reports this.
            case 214:
                if( field != null || !immediate )
                {
                    setField( field );
                }
                else
                {
                    this.field = groupField;
                    return false;
                }
                break;
            case 269:
                // In immediate mode the name field is only stored, and false is returned.
                if( immediate )
                {
                    this.groupNameField = (GroupField)groupField;
                    return false;
                }
                groupNameField = (GroupField)field;
                break;
            case 270:
                setGroupNameFormula( (FormulaField)field );
                break;
            case 602:
                try
                {
                    setGroupDirectionFormula( (FormulaField)field );
                }
                catch( ReportException ex )
                {
                    // ignored
                }
                break;
            // The parent field is assigned without registering this group as a holder.
            case 262:
                parentField = field;
                break;
        }
        return true;
    }

    String getType()
    {
        switch( getPairType() )
        {
            case 24:
                return "PageAreaPair";
            case 27:
                return "ReportAreaPair";
            case 30:
                return "GroupAreaPair";
            case 33:
                return "DetailArea";
            default:
                return "Unknown";
        }
    }

    /**
     * Returns true if this is group.
     *
     * @return true if this is group
     */
    public boolean isGroup()
    {
        return getPairType() == 30;
    }

    /**
     * Returns the current index of the group.
     *
     * @return the index of the group, or 0 if the group is not found.
     */
    public int indexOf()
    {
        // Group 0 is skipped when the report has a leading group, so the indexes shown are 0-based
        // over the visible groups. A group that is not found also returns 0, which cannot be told
        // apart from the first group.
        int start = 0;
        if( renderer.hasLeadingGroup() )
        {
            start = 1;
        }
        for( int i1 = start; i1 < renderer.getGroupArray().length; i1++ )
        {
            if( renderer.getGroupArray()[i1] == this )
            {
                return i1 - start;
            }
        }
        return 0;
    }

    /**
     * Returns the group name field.
     *
     * @return The group name field or null.
     */
    public GroupField getGroupNameField()
    {
        return groupNameField;
    }

    void changeAllAliases( String oldAlias, String newAlias, Datasource dc )
        throws ReportException
    {
        if( header != null )
        {
            header.changeAllAliases( oldAlias, newAlias, dc );
        }
        if( footer != null )
        {
            footer.changeAllAliases( oldAlias, newAlias, dc );
        }
        if( specifiedOrder != null )
        {
            specifiedOrder.changeAllAliases( oldAlias, newAlias, dc );
        }
        if( field != null )
        {
            if( field instanceof FormulaField )
            {
                ( (FormulaField)field ).renameAliases( oldAlias, newAlias, dc );
            }
        }
        if( groupDirectionFormula != null )
        {
            groupDirectionFormula.renameAliases( oldAlias, newAlias, dc );
        }
        if( groupNameFormula != null )
        {
            groupNameFormula.renameAliases( oldAlias, newAlias, dc );
        }
    }

    /**
     * Returns true if this group is still registered as part of the report.
     *
     * @return true if the group is active part of the report.
     */
    boolean isRegistered()
    {
        for( int i = 0; i < renderer.getGroupArray().length; i++ )
        {
            if( renderer.getGroupArray()[i] == this )
            {
                return true;
            }
        }
        return false;
    }

    static void mapAttributeNames( StringIntMap map )
    {
        map.put( "hierarchical grouping", 260 );
        map.put( "indentation", 261 );
        map.put( "parent group", 262 );
        map.put( "repeat group header", 264 );
        map.put( "repeat group header in footer", 5264 );
        map.put( "keep group together", 265 );
        map.put( "print section", 267 );
        map.put( "customize group name", 268 );
        map.put( "group name", 269 );
    }

    /**
     * Warning: This method could not handle sort types like ALPHA_NUMERIC for now.
     *
     * @param buf StringBuilder to write to.
     */
    void appendSortSuffix( StringBuilder buf )
    {
        //TODO: handle ALPHA_NUMERIC
        if( groupDirectionFormula != null )
        {
            // With a formula, the evaluated direction decides whether DESC is added. Alphanumeric
            // codes never add it.
            if( evaluateSortDirection() == SORT_DESCENDING_ORDER )
            {
                buf.append( " DESC" );
            }
        }
        else if( sortType == SORT_DESCENDING_ORDER )
        {
            buf.append( " DESC" );
        }
    }

    /**
     * Verify and assign a property formula.
     */
    FormulaField setPropertyFormula( FormulaField field, int property, String name )
    {
        if( field == null )
        {
            return null;
        }
        if( field.getFormulaType() != 3 )
        {
            throw new IllegalArgumentException( "A property formula field is required here, but " + field.getFormulaType()
                + " found." );
        }
        // A formula may be reused only for the same property, or when it is still unassigned (0).
        // Its name and property type are then overwritten.
        if( field.propertyType != property && field.propertyType != 0 )
        {
            throw new IllegalArgumentException( "property formula has been already used for property '"
                + PropertyConstants.propertyTypeToString( field.propertyType ) + "'" );
        }
        if( name == null )
        {
            throw new IllegalArgumentException( "A name is required for a formula field." );
        }
        field.name = name;
        field.propertyType = property;
        return field;
    }

    /**
     * handle property formula to assign for this object.
     */
    void applyPropertyFormula( FormulaField field )
    {
        switch( field.propertyType )
        {
            case 270:
                setGroupNameFormula( field );
                break;
            case 602:
                try
                {
                    setGroupDirectionFormula( field );
                }
                catch( ReportException ex )
                {
                    // ignored
                }
                break;
            default:
        }
    }

    /**
     * Returns the specified order or null, if there is none.
     *
     * @return the specified order or null.
     * @see SpecifiedOrder
     */
    public SpecifiedOrder getSpecifiedOrder()
    {
        return specifiedOrder;
    }

    /**
     * Sets the specified order or null.
     *
     * @param order the specified order or null.
     * @see SpecifiedOrder
     */
    public void setSpecifiedOrder( SpecifiedOrder order )
    {
        // Setting a specified order switches the sort to SORT_SPECIFIED_ORDER. Clearing it falls
        // back to ascending, not to the previous sort.
        resetReferences();
        this.specifiedOrder = order;
        if( order != null )
        {
            specifiedOrder.setFieldRegistry( renderer );
            this.sortType = SORT_SPECIFIED_ORDER;
        }
        else
        {
            this.sortType = SORT_ASCENDING_ORDER;
        }
        setReferences();
    }

    /**
     * Returns the summary order or null, if there is none.
     *
     * @return the summary order or null.
     * @see BySummaryOrder
     */
    public BySummaryOrder getBySummaryOrder()
    {
        return bySummaryOrder;
    }

    /**
     * Sets the summary order or null.
     *
     * @param order the summary order or null.
     * @see BySummaryOrder
     */
    public void setBySummaryOrder( BySummaryOrder order )
    {
        resetReferences();
        this.bySummaryOrder = order;
        if( order != null )
        {
            // This goes through setSort, unlike the else branch. It must come before the engine
            // and group are wired up.
            setSort( SORT_SUMMARY_ORDER );
            bySummaryOrder.setEngine( renderer.getEngine() );
            bySummaryOrder.setGroup( this );
        }
        else
        {
            this.sortType = SORT_ASCENDING_ORDER;
        }
        setReferences();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void addReferenceHolder( ReferenceHolder holder )
    {
        referenceHolders.addReferenceHolder( holder );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ReferenceHolder[] getReferenceHolders()
    {
        return referenceHolders.getReferenceHolders();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getReferenceHolderCount()
    {
        return referenceHolders.getReferenceHolderCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getRealReferenceCount()
    {
        return referenceHolders.getRealReferenceCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void removeReferenceHolder( ReferenceHolder holder )
    {
        referenceHolders.removeReferenceHolder( holder );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void addReferencedObject( ReferencedObject reference )
    {
        referenceObjects.addReferencedObject( reference );
    }

    /**
     * Returns all referenced objects.
     *
     * @return referenced objects referenced object.
     */
    @Override
    public final ReferencedObject[] getReferencedObjects()
    {
        return referenceObjects.getReferencedObjects();
    }

    /**
     * Returns the counts of references without optional bindings (e.g. parameter in fields)
     *
     */
    @Override
    public final int getRealReferencedObjectCount()
    {
        return referenceObjects.getRealReferencedObjectCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getReferencedObjectCount()
    {
        return referenceObjects.getReferencedObjectCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void removeReferencedObject( ReferencedObject reference )
    {
        referenceObjects.removeReferencedObject( reference );
    }

    /**
     * Returns true if handle references of references of this Group.
     */
    private boolean isReferenceEnabled()
    {
        // Reference bookkeeping runs for report groups and for any group whose references go to an
        // outside holder. A self-held chart or cross-tab group skips it entirely.
        return groupType == GROUP_TYPE_REPORT || holder != this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetReferences()
    {
        if( !isReferenceEnabled() )
        {
            return;
        }
        // The reset order mirrors setReferences. Both must cover the same members, or the holder
        // counts drift.
        referenceObjects.resetReferences();
        if( field != null )
        {
            if( field instanceof FormulaField )
            {
                ( (FormulaField)field ).resetReferences();
            }
            field.removeReferenceHolder( holder );
        }
        if( groupNameFormula != null )
        {
            groupNameFormula.removeReferenceHolder( holder );
            groupNameFormula.resetReferences();
        }
        if( (parentField != null) )
        {
            parentField.removeReferenceHolder( holder );
        }

        SpecifiedOrder specifiedOrder = getSpecifiedOrder();
        if( specifiedOrder != null )
        {
            for( int i = 0; i < specifiedOrder.getCount(); i++ )
            {
                specifiedOrder.getFormulaField( i ).resetReferences();
            }
        }
        BySummaryOrder bySummaryOrder = getBySummaryOrder();
        if( bySummaryOrder != null )
        {
            for( int i = 0; i < bySummaryOrder.getSummaryFieldCount(); i++ )
            {
                bySummaryOrder.getSummaryField( i ).removeReferenceHolder( holder );
            }
        }
        // Read through the getter, so any default supplied by PropertyConstants takes part as
        // well.
        FormulaField groupDirectionFormula = getGroupDirectionFormula();
        if( groupDirectionFormula != null )
        {
            groupDirectionFormula.resetReferences();
        }

        if( header != null )
        {
            header.resetReferences();
        }
        if( footer != null )
        {
            footer.resetReferences();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferences()
    {
        if( !isReferenceEnabled() )
        {
            return;
        }
        if( field != null )
        {
            field.addReferenceHolder( holder );
        }
        if( groupNameFormula != null && customizeGroupName != CUSTOMIZE_GROUP_NAME_FIELD_DISABLED )
        {
            groupNameFormula.setReferences();
            groupNameFormula.addReferenceHolder( holder );
        }
        if( (parentField != null) )
        {
            parentField.addReferenceHolder( holder );
        }
        SpecifiedOrder specifiedOrder = getSpecifiedOrder();
        if( specifiedOrder != null )
        {
            for( int i = 0; i < specifiedOrder.getCount(); i++ )
            {
                specifiedOrder.getFormulaField( i ).setReferences();
            }
        }
        BySummaryOrder bySummaryOrder = getBySummaryOrder();
        if( bySummaryOrder != null )
        {
            for( int i = 0; i < bySummaryOrder.getSummaryFieldCount(); i++ )
            {
                bySummaryOrder.getSummaryField( i ).addReferenceHolder( holder );
            }
        }
        FormulaField groupDirectionFormula = getGroupDirectionFormula();
        if( groupDirectionFormula != null )
        {
            groupDirectionFormula.setReferences();
        }
        if( header != null )
        {
            header.setReferences();
        }
        if( footer != null )
        {
            footer.setReferences();
        }
    }

    private int groupType = GROUP_TYPE_REPORT;

    /**
     * Sets the used group type for this object.
     *
     * @param groupType group type to set, if this is not a report group it handles references different from normal
     *                  groups.
     * @see #GROUP_TYPE_REPORT
     * @see #GROUP_TYPE_CHART
     * @see #GROUP_TYPE_CROSS_TAB
     */
    public void setGroupType( int groupType )
    {
        // The group type must be set before the check. Switching a self-held group away from
        // GROUP_TYPE_REPORT detaches it from everything it already references.
        this.groupType = groupType;
        if( !isReferenceEnabled() )
        {
            ReferencedObject[] referencedObjects = getReferencedObjects();
            for( int i = 0; i < referencedObjects.length; i++ )
            {
                referencedObjects[i].removeReferenceHolder( holder );
            }
        }
    }

    /**
     * Returns the used group type of this group.
     *
     * @return the used group type.
     * @see #setGroupType(int)
     */
    public int getGroupType()
    {
        return groupType;
    }

    /**
     * Resets the section layout of the header and the footer.
     *
     */
    void resetSectionLayout() throws ReportException
    {
        Area header = getHeader();
        if( header != null )
        {
            header.resetSectionLayout();
        }
        Area footer = getFooter();
        if( footer != null )
        {
            footer.resetSectionLayout();
        }
    }

    void setPairType( int pairType )
    {
        this.pairType = pairType;
    }

    int getPairType()
    {
        return pairType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( XMLTag pe, String localName, Attributes attributes, Map<String,Object> root )
        throws FatalParserException
    {
        NodeParser par = null;

        GroupAttribute groupAttribute = GroupAttribute.DefaultAttribute;
        try
        {
            groupAttribute = GroupAttribute.valueOf( localName );
        }
        catch( IllegalArgumentException e )
        {
            groupAttribute = GroupAttribute.DefaultAttribute;
        }

        switch( groupAttribute )
        {
            case Reference:
                String nameValue = attributes.getValue( "name" );
                String reference = attributes.getValue( "value" );
                if( nameValue != null && nameValue.equals( "id" ) )
                {
                    if( reference == null )
                    {
                        throw new FatalParserException( localName, attributes,
                            "Reference: value is empty ", 0 );
                    }
                    Field field = null;
                    try
                    {
                        field = Fields.resolveReference( attributes, renderer );
                    }
                    catch( Exception e )
                    {
                        BaseUtils.printStackTrace( e );
                    }
                    if( field != null )
                    {
                        setField( field );
                    }
                }
                else if( "parent group".equals( nameValue ) )
                {
                    parentField = Fields.resolveReference( attributes, renderer );
                }
                break;
            case PropertyFormula:
                try
                {
                    // A placeholder formula with text "0" is tagged with the property type read
                    // from the attributes and applied to the group. It is then emptied so the
                    // parser can fill in the real text.
                    FormulaField field = new FormulaField( renderer );
                    field.setFormulaType( 3 );
                    field.setFormulaText( "0" );
                    // The empty name is not rejected, because only a null name throws.
                    setPropertyFormula( field, 3, "" );
                    String name = attributes.getValue( "propertyType" );
                    if( name != null )
                    {
                        field.propertyType = PropertyConstants.toToken( name );
                        applyProperty( field.propertyType, field, null, false );
                    }
                    field.setFormulaText( "" );
                    par = field;
                }
                catch( Exception e )
                {
                    par = null;
                }
                break;
            case GroupBySummary:
                // The by-summary order is installed through the setter, which also switches the
                // sort type to SORT_SUMMARY_ORDER.
                setBySummaryOrder( new BySummaryOrder( ) );
                bySummaryOrder.setEngine( renderer.getEngine() );
                par = getBySummaryOrder();
                break;
            case ValueRangeList:
                SpecifiedOrder spo = new SpecifiedOrder();
                setSpecifiedOrder( spo );
                spo.setFieldRegistry( renderer );
                par = spo;
                break;
            default:
                try
                {
                    applyElementAttribute( localName, attributes );
                }
                catch( Exception ex )
                {
                    par = null;
                }
        }
        return par;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText( String text, Map<String, Object> root )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement( XMLTag pe, String localName, Map<String, Object> root )
        throws FatalParserException
    {
        // Closing an Area of a group pair without a group field is an error.
        if( XMLTag.getValueOf( localName ) == XMLTag.Area && getPairType() == 30 )
        {
            Group group = this;
            if( group != null && group.getField() == null )
            {
                throw new IllegalStateException( "Warning: Group detected without a field!" );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDOMParser()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseDOM( Node node, Map<String,Object> root )
        throws FatalParserException
    {
        return;
    }

    /**
     * All attributes for a group.
     */
    public static enum GroupAttribute
    {
        DefaultAttribute,
        Reference,
        GroupBySummary,
        ValueRangeList,
        PropertyFormula,
        SortType,
        HierarchicalGrouping,
        Indentation,
        RepeatGroupHeader,
        RepeatGroupHeaderInFooter,
        KeepGroupTogether,
        PrintSection,
        CustomizeGroupName
    }

    private void applyElementAttribute( String localName, Attributes attributes )
        throws ReportException
    {
        String value = attributes.getValue( "value" );

        // An element without a value attribute is ignored.
        if( value == null )
        {
            return;
        }

        GroupAttribute groupAttribute = GroupAttribute.DefaultAttribute;
        try
        {
            groupAttribute = GroupAttribute.valueOf( localName );
        }
        catch( IllegalArgumentException e )
        {
            groupAttribute = GroupAttribute.DefaultAttribute;
        }

        switch( groupAttribute )
        {
            case SortType:
                if( bySummaryOrder == null )
                {
                    sortType = Integer.parseInt( value );
                }
                else
                {
                    sortType = SORT_SUMMARY_ORDER;
                }
                break;
            case HierarchicalGrouping:
                this.hierarchicalGrouping = Boolean.valueOf( value ).booleanValue();
                break;
            case Indentation:
                this.indentation = Integer.parseInt( value );
                break;
            case RepeatGroupHeader:
                this.repeatGroupHeader = Boolean.valueOf( value ).booleanValue();
                break;
            case RepeatGroupHeaderInFooter:
                this.repeatGroupHeaderInFooter = Boolean.valueOf( value ).booleanValue();
                break;
            case KeepGroupTogether:
                try
                {
                    keepGroupTogether = "true".equals( value ) ? -1 : Integer.parseInt( value );
                }
                catch( NumberFormatException nfe )
                {
                    // better to ignore
                }
                break;
            case PrintSection:
                setSectionWillBePrinted( Integer.parseInt( value ) );
                break;
            case CustomizeGroupName:
                this.customizeGroupName = Integer.parseInt( value );
                break;
            default:
                //do nothing
        }
    }

    /**
     * Gets the Integer Attribute "id" or -1 if the value isn't set.
     */
    static int getIdAttribute( Attributes attr )
    {
        int i = -1;
        String attrValue = attr.getValue( "id" );
        if( attrValue != null )
        {
            i = Integer.parseInt( attrValue );
        }
        return i;
    }

    /**
     * Write AreaPair as XML.
     *
     * @param fileWriter  Write XML with this FileWriter.
     * @param indentCount FileIndent XML by this count.
     * @param writeTags   false - only insert the properties, but no start and the end tag.
     */
    void writeAreaPair( PrintWriter fileWriter, int indentCount, boolean writeTags )
    {
        String defaultIndent = BaseUtils.getIndent( indentCount );
        if( writeTags )
        {
            fileWriter.print( defaultIndent );
            fileWriter.print( '<' );
            fileWriter.print( "AreaPair" );
            // type
            XmlUtils.printAttribute( fileWriter, "type", getType() );
            // Only group pairs (30) write an id, taken from indexOf.
            if( getPairType() == 30 )
            {
                //id
                XmlUtils.printAttribute( fileWriter, "id", XmlUtils.toIntString( indexOf() ) );
            }

            fileWriter.print( ">\n" );

            try
            {
                writeProperties( fileWriter, ( indentCount + 1 ), writeTags );
            }
            catch( IllegalArgumentException e )
            {
                BaseUtils.warning( "issues saving group properties for #" + getPairType() + "..." );
                BaseUtils.printStackTrace( e );
            }

            if( header != null )
            {
                header.writeArea( fileWriter, indentCount + 1 );
            }

            // Pair type 33 never writes its footer.
            if( footer != null && getPairType() != 33 )
            {
                footer.writeArea( fileWriter, indentCount + 1 );
            }

            fileWriter.print( defaultIndent + '<' + '/' + "AreaPair" + ">\n" );
        }
        else
        {
            writeProperties( fileWriter, indentCount, writeTags );
        }
    }

    /**
     * Write Group properties as XML.
     *
     * @param fileWriter  Write XML with this FileWriter.
     * @param indentCount FileIndent XML by this count.
     * @param writeTags   false - only insert the properties, but no start and the end tag.
     */
    void writeProperties( PrintWriter fileWriter, int indentCount, boolean writeTags )
    {
        String defaultIndent = BaseUtils.getIndent( indentCount );
        if( writeTags )
        {
            indentCount++;
        }
        StringBuilder buf = new StringBuilder();

        // Only values that differ from their defaults are written. The numeric ids match the ones
        // used by mapAttributeNames and applyAttribute.
        if( !defaults.isDefaultInt( 205, sortType ) )
        {
            XmlUtils.appendValueElement( buf, indentCount, GroupAttribute.SortType.name(), XmlUtils.toIntString( sortType ) );
        }

        if( !defaults.isDefaultBoolean( 264, repeatGroupHeader ) )
        {
            XmlUtils.appendValueElement( buf, indentCount, GroupAttribute.RepeatGroupHeader.name(),
                XmlUtils.printBoolean( repeatGroupHeader ) );
        }

        if( !defaults.isDefaultBoolean( 5264, repeatGroupHeaderInFooter ) )
        {
            XmlUtils.appendValueElement( buf, indentCount, GroupAttribute.RepeatGroupHeaderInFooter.name(),
                XmlUtils.printBoolean( repeatGroupHeaderInFooter ) );
        }

        if( !defaults.isDefaultInt( 265, keepGroupTogether ) )
        {
            XmlUtils.appendValueElement( buf, indentCount, GroupAttribute.KeepGroupTogether.name(),
                XmlUtils.toIntString( keepGroupTogether ) );
        }

        if( !defaults.isDefaultInt( 267, sectionWillBePrinted ) )
        {
            XmlUtils.appendValueElement( buf, indentCount, GroupAttribute.PrintSection.name(),
                XmlUtils.toIntString( sectionWillBePrinted ) );
        }

        if( !defaults.isDefaultInt( 268, customizeGroupName ) )
        {
            XmlUtils.appendValueElement( buf, indentCount, GroupAttribute.CustomizeGroupName.name(),
                XmlUtils.toIntString( customizeGroupName ) );
        }

        if( field != null )
        {
            XmlUtils.writeFieldReference( buf, indentCount, field, "id" );
        }

        // The parent field is written only while hierarchical grouping is on.
        if( hierarchicalGrouping && parentField != null )
        {
            XmlUtils.writeFieldReference( buf, indentCount, parentField, "parent group" );
        }

        if( !defaults.isDefaultBoolean( 260, hierarchicalGrouping ) )
        {
            XmlUtils.appendValueElement( buf, indentCount, GroupAttribute.HierarchicalGrouping.name(),
                XmlUtils.printBoolean( hierarchicalGrouping ) );
        }

        if( !defaults.isDefaultInt( 261, indentation ) )
        {
            XmlUtils.appendValueElement( buf, indentCount, GroupAttribute.Indentation.name(),
                XmlUtils.toIntString( indentation ) );
        }

        // The specified or summary order is written only when it matches the current sort type.
        if( sortType == SORT_SPECIFIED_ORDER )
        {
            if( specifiedOrder != null )
            {
                specifiedOrder.writeXml( buf, indentCount );
            }
        }
        if( sortType == SORT_SUMMARY_ORDER )
        {
            if( bySummaryOrder != null )
            {
                bySummaryOrder.writeXml( buf, indentCount );
            }
        }
        if( writeTags && groupNameField != null )
        {
            XmlUtils.writeFieldReference( buf, indentCount, groupNameField, "group name" );
        }

        if( groupNameFormula != null )
        {
            groupNameFormula.writePropertyFormula( buf, indentCount, "group name formula" );
        }

        if( groupDirectionFormula != null )
        {
            groupDirectionFormula.writePropertyFormula( buf, indentCount, "SortDirectionFormula" );
        }

        if( writeTags )
        {
            if( buf.length() > 0 )
            {
                fileWriter.print( defaultIndent + '<' + "AreaPairProperties" + ">\n" );
                fileWriter.print( buf.toString() );
                fileWriter.print( defaultIndent + '<' + '/' + "AreaPairProperties" + ">\n" );
            }
        }
        else
        {
            if( buf.length() > 0 )
            {
                fileWriter.print( buf.toString() );
            }
        }
    }

    /**
     * Return true if this group is group is a date or a date time value.
     */
    boolean isDate()
    {
        int valueType = field.getValueType();
        if( valueType == -1 )
        {
            BaseUtils.error(
                "The value type of field " + field.paramString() + " in group " + indexOf() + " is unknown" );
        }
        // Value types 9, 15 and 10 count as date or time and are grouped by period. An unknown
        // type (-1) is logged but treated as not a date.
        return valueType == 9 || valueType == 15 || valueType == 10;
    }

    /**
     * Returns a filter expression that accepts or rejects the given group value.
     */
    String buildFilterExpression( boolean accept, Object value )
        throws FormulaException
    {
        StringBuilder bldr = new StringBuilder();
        bldr.append( '(' );
        if( isDate() )
        {
            // Date groups are filtered on the period bounds. The accepted range is start <= field
            // < end. Example: accept gives "(start <= {f} and {f} < end)", and reject gives
            // "(start > {f} or {f} >= end)".
            Date[] bd = renderer.getRenderData().getDateGrouping().getPeriodBounds( sectionWillBePrinted, value );
            GroupedRowSource.appendValue( bd[0], bldr );
            if( accept )
            {
                bldr.append( " <= " );
            }
            else
            {
                bldr.append( " > " );
            }
            appendFieldReference( field, bldr );
            bldr.append( accept ? " and " : " or " );
            appendFieldReference( field, bldr );
            if( accept )
            {
                bldr.append( " < " );
            }
            else
            {
                bldr.append( " >= " );
            }
            GroupedRowSource.appendValue( bd[1], bldr );
        }
        else
        {
            appendFieldReference( field, bldr );
            if( accept )
            {
                bldr.append( '=' );
            }
            else
            {
                bldr.append( "<>" );
            }
            GroupedRowSource.appendValue( value, bldr );
        }
        bldr.append( ')' );
        return bldr.toString();
    }

    private void appendFieldReference( Field field, StringBuilder bldr )
    {
        bldr.append( '{' );
        bldr.append( field.getRefName() );
        bldr.append( '}' );
    }

    /**
     * Formats date or time values for date grouping.
     */
    Object formatValue( Object value, FormatingProperties mp, FormulaCalendarUtil calendar, boolean sumPrinterYear )
        throws ReportException
    {
        if( isDate() )
        {
            // The formatter is created once from the first formatting properties passed in, and
            // later calls reuse it.
            if( rowSource == null )
            {
                rowSource = new DatePeriodFormatter( mp );
            }

            Date date = null;
            if( value instanceof Date )
            {
                date = (Date)value;
            }
            else
            {
                date = calendar.toDate( value );
            }
            return rowSource.formatDate( getField(), getSectionWillBePrinted(), date );
        }
        return value;
    }

    /**
     * Clone this Group to copy it.
     *
     */
    Group copy()
    {
        try
        {
            Group copy = (Group)super.clone();
            // The copy shares everything else with this group through the shallow clone. Its field
            // is cleared and it gets its own name field, so it must be given a field before use.
            copy.field = null;
            copy.groupNameField = new GroupField( renderer, copy );
            return copy;
        }
        catch( CloneNotSupportedException e )
        {
            throw new RuntimeException( e );
        }
    }

    /**
     * Alphanumeric sort codes (16, 17) are folded to plain ascending or descending unless the
     * group field's value type is 11. Example: 17 on a field of another type returns
     * SORT_DESCENDING_ORDER (1); any value up to 5 is returned unchanged.
     */
    private int normalizeSortDirection( int sortDirection )
    {
        // Every code from 0 to SORT_ORIGINAL_ORDER_2 passes through untouched, so only 16 and 17
        // reach the checks below.
        if( sortDirection <= SORT_ORIGINAL_ORDER_2 )
        {
            return sortDirection;
        }
        // With no field the alphanumeric code is kept as it is, because its value type cannot be
        // checked.
        if( field != null && field.getValueType() != 11 )
        {
            return sortDirection == SORT_ASCENDING_ORDER_ALPHA_NUMERIC ? SORT_ASCENDING_ORDER : SORT_DESCENDING_ORDER;
        }
        return sortDirection;
    }
}
